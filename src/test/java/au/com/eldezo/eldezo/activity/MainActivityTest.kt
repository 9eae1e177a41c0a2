/*
 * Robolectric tests drive MainActivity through a signed-in member's session, asserting on the
 * shared CachedData cache, adapter rows, preferences and the intents the activity starts. setUp
 * signs in, builds the activity and blocks until CachedData reports all four loads finished, so
 * each test starts from a filled cache. The helpers find the resumed fragment of a type, read
 * every row of an album list, read the toolbar title and switch bottom-navigation tabs. Tests act
 * through activity methods such as openCategory, openPlaylist and openAlbum, or through view
 * clicks, and then wait on the main looper or poll before asserting. A few tests build adapters,
 * PermissionValidator or SelectionSpinner directly instead of going through a screen.
 */
package au.com.eldezo.eldezo.activity

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import au.com.eldezo.eldezo.AppTestRunner
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.adapters.AlbumsAdapter
import au.com.eldezo.eldezo.adapters.TracksAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.fragments.AlbumFragment
import au.com.eldezo.eldezo.fragments.AllPlaylistsFragment
import au.com.eldezo.eldezo.fragments.LibraryFragment
import au.com.eldezo.eldezo.fragments.NewSectionFragment
import au.com.eldezo.eldezo.fragments.PlaylistFragment
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.AlgoliaFormats
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.hostedServices
import au.com.eldezo.eldezo.service.PlaybackService
import au.com.eldezo.eldezo.signIn
import au.com.eldezo.eldezo.utils.PermissionValidator
import au.com.eldezo.eldezo.utils.PermissionValidator.PermissionsResult
import au.com.eldezo.eldezo.utils.PreferencesHelper
import au.com.eldezo.eldezo.utils.SelectionSpinner
import au.com.eldezo.eldezo.waitUntil

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson

import io.intercom.android.sdk.Intercom

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AppTestRunner::class)
class MainActivityTest {

    /**
     * Set by setUp for each test; the stats-to-training test replaces it with a second
     * MainActivity.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Signing in comes before the activity is built, so the activity is created with this
        // member signed in.
        signIn("main-member@example.com")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tests read CachedData.newAlbums, playlists and categories directly, so without this wait
        // their reads could race the loads.
        waitUntil { CachedData.categoriesLoaded && CachedData.newAlbumsLoaded && CachedData.playlistsLoaded && CachedData.realmDataLoaded }
    }

    /**
     * Polls until a resumed fragment of type T exists among the top-level fragments and their
     * direct children, searching one level deep only. The flatMap puts each parent before its
     * children, and lastOrNull takes the last resumed match in that order.
     */
    private inline fun <reified T : Fragment> shown(): T {
        var fragment: T? = null
        waitUntil {
            // The lambda reassigns the captured var on every poll, so the value returned is the
            // one from the successful poll.
            fragment = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }
                    .filterIsInstance<T>().lastOrNull { it.isResumed }
            fragment != null
        }
        return fragment!!
    }

    /**
     * Reads every row of the AlbumsAdapter behind the RecyclerView with this id; another adapter
     * type throws ClassCastException, and a null row fails the !!.
     */
    private fun albums(fragment: Fragment, list: Int): List<Album> {
        val adapter = fragment.requireView().findViewById<RecyclerView>(list).adapter as AlbumsAdapter
        return (0 until adapter.itemCount).map { adapter.getItem(it)!! }
    }

    private fun title() = activity.findViewById<TextView>(R.id.toolbarTitleTextView).text.toString()

    private fun navigate(item: Int) {
        // Setting selectedItemId goes through the bottom navigation's selection handling, as a tap
        // on that tab would.
        activity.findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = item
    }

    @Test
    fun mainScreenLoadsTheCatalogueAndNavigates() {
        assertEquals(activity.getString(R.string.library).uppercase(), title())
        // every album but the three in the blueprint category, the last page short of thirty
        assertEquals(34 - 3, CachedData.newAlbums.size)
        navigate(R.id.navigation_new)
        shown<NewSectionFragment>()
        assertEquals(activity.getString(R.string.new_albums).uppercase(), title())
        // The blueprint tab is hidden for this member.
        assertFalse(activity.findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).menu.findItem(R.id.navigation_blueprint).isVisible)
    }

    @Test
    fun libraryListsCategoriesThenACategorysSubCategoriesAndAlbums() {
        val library = shown<LibraryFragment>()
        // The library's first page shows the top-level categories as album rows, in CachedData's
        // order.
        assertEquals(CachedData.getTopLevelCategories().map { it.id }, albums(library, R.id.libraryAlbumsRecyclerView).map { it.id })

        activity.openCategory("1")
        // The category's contents are read only after CachedData marks category 1 loaded.
        waitUntil { CachedData.loadedCategories.contains(1) }
        val category = shown<LibraryFragment>()
        // Waits until at least one row is a real album, not just the subcategory rows.
        waitUntil { albums(category, R.id.libraryAlbumsRecyclerView).any { !it.isCategory } }
        val shown = albums(category, R.id.libraryAlbumsRecyclerView)
        // The subcategories lead the list in the reverse of CachedData's order; takeWhile stops at
        // the first non-category row.
        val subCategories = CachedData.getCategoriesInCategory(1)!!.map { it.id }.reversed()
        assertEquals(subCategories, shown.takeWhile { it.isCategory }.map { it.id })
        // The albums after the subcategories must be newest first; a row without publishedAt fails
        // the !!.
        val dates = shown.dropWhile { it.isCategory }.map { it.publishedAt!! }
        assertEquals(dates.sortedDescending(), dates)

        // opened again, now cached: a finished download redraws the same category
        activity.openCategory("1")
        // Idling runs the second openCategory's fragment work before shown picks the page.
        shadowOf(Looper.getMainLooper()).idle()
        val again = shown<LibraryFragment>()
        // A finished download for the page's last album must redraw it with the same ids in the
        // same order.
        again.onAlbumDownloadComplete(shown.last())
        assertEquals(shown.map { it.id }, albums(again, R.id.libraryAlbumsRecyclerView).map { it.id })
    }

    @Test
    fun newAlbumsFilterByType() {
        navigate(R.id.navigation_new)
        val newAlbums = shown<NewSectionFragment>()
        // The header date is the first new album's released value.
        assertEquals(CachedData.newAlbums.first().released, newAlbums.requireView().findViewById<TextView>(R.id.publishedDateTextView).text)
        val spinner = newAlbums.requireView().findViewById<SelectionSpinner>(R.id.filterSpinner)
        spinner.performClick()
        // Calls the spinner's multi-choice callback for item 0 with isChecked false, bypassing the
        // dialog's list, then the dialog is dismissed.
        spinner.onClick(ShadowDialog.getLatestDialog(), 0, false)
        ShadowDialog.getLatestDialog().dismiss()
        // The unfiltered list fills a page of thirty, so fewer than thirty rows shows the filter
        // took effect.
        waitUntil { albums(newAlbums, R.id.newAlbumsRecyclerView).size < 30 }
        val videos = albums(newAlbums, R.id.newAlbumsRecyclerView)
        assertTrue(videos.isNotEmpty() && videos.all { it.isVideoAlbum })

        // Records the start position of every range-change notification the adapter sends.
        val changed = ArrayList<Int>()
        newAlbums.requireView().findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { changed.add(positionStart) }
        })
        newAlbums.setAlbumDownloadProgress(videos.last(), 50)
        // Progress on the last video must notify exactly one change, at its position; five videos
        // give [4].
        assertEquals(listOf(videos.size - 1), changed)
    }

    @Test
    fun aPlaylistListsItsAlbumsAndDownloadsThemAll() {
        navigate(R.id.navigation_playlists)
        val playlist = CachedData.playlists.first()
        activity.openPlaylist(playlist.id)
        val playlistFragment = shown<PlaylistFragment>()
        // The playlist page lists its albums in the order of playlist.albumIDs.
        assertEquals(playlist.albumIDs, albums(playlistFragment, R.id.playlistAlbumsRecyclerView).map { it.id })

        waitUntil { CachedData.playlists.isNotEmpty() }
        // one album already downloaded: the tap downloads the rest and keeps that one
        val downloaded = CachedData.getAlbumWithID(playlist.albumIDs!!.first())!!.apply { downloadStatus = "downloaded" }
        playlistFragment.requireView().findViewById<View>(R.id.playlistDownloadButton).performClick()
        // The download-all tap must not reset an album that is already downloaded.
        assertEquals("downloaded", downloaded.downloadStatus)
        // Every other row leaves "none" once its download is queued.
        waitUntil { albums(playlistFragment, R.id.playlistAlbumsRecyclerView).all { it.downloadStatus != "none" } }

        // a playlist not cached still shows its page
        activity.openPlaylist(999)
        shadowOf(Looper.getMainLooper()).idle()
        // openPlaylist with an id absent from the cache must still create the page's view.
        assertNotNull(shown<PlaylistFragment>().view)
    }

    @Test
    fun playlistsAreListedOnceAfterStatsOpensTrainingAgain() {
        // Selecting the sidebar's training item makes StatsActivity start an activity; that intent
        // builds a second MainActivity, replacing the one from setUp.
        val stats = Robolectric.buildActivity(StatsActivity::class.java).setup().get()
        stats.onNavigationItemSelected(stats.findViewById<NavigationView>(R.id.sidebarNavigationView).menu.findItem(R.id.sidebar_training))
        activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(stats).nextStartedActivity).setup().get()
        navigate(R.id.navigation_playlists)
        val rows = shown<AllPlaylistsFragment>().requireView().findViewById<RecyclerView>(R.id.allPlaylistsRecyclerView).adapter!!
        // The stub server answers a pull well within this.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // Three rows: each playlist appears once, not again for the second MainActivity's load.
        assertEquals(3, rows.itemCount)
    }

    @Test
    fun anAlbumPageListsItsTracksAndAsksForWritePermissionToDownload() {
        // openAlbum takes the id as a string, while CachedData looks it up as the Int 101.
        activity.openAlbum("101")
        val album = shown<AlbumFragment>()
        val tracks = album.requireView().findViewById<RecyclerView>(R.id.tracksListRecyclerView).adapter!!
        assertEquals(CachedData.getAlbumWithID(101)!!.tracks!!.size, tracks.itemCount)

        album.requireView().findViewById<View>(R.id.albumDownloadButton).performClick()
        // The download tap requests write storage before downloading.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The permission is granted in the shadow first; the result code 0 is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
        assertEquals("downloading", CachedData.getAlbumWithID(101)!!.downloadStatus)

        // another album finishing or failing leaves this page as it is
        val other = CachedData.getAlbumWithID(102)!!
        // Callbacks for album 102 must leave album 101's page in its downloading state.
        album.onAlbumDownloadComplete(other)
        album.onAlbumDownloadFail(other)
        assertEquals(View.VISIBLE, album.requireView().findViewById<View>(R.id.albumDownloadProgressBar).visibility)
        assertEquals(activity.getString(R.string.downloading), album.requireView().findViewById<TextView>(R.id.downloadTextView).text.toString())
    }

    @Test
    fun aStoppedScreenUnbindsAndLeavesThePlayer() {
        val library = shown<LibraryFragment>()
        // Reads PlaybackService's private listeners field by reflection from the instance in
        // hostedServices, so renaming that field breaks this test.
        val listeners = PlaybackService::class.java.getDeclaredField("listeners").apply { isAccessible = true }
                .get(hostedServices[PlaybackService::class.java]) as List<*>
        assertTrue(listeners.contains(library))
        // Counts the bound service connections before the detach.
        val bound = shadowOf(activity.application).boundServiceConnections.size
        // commitNow runs the detach synchronously, so the assertions below see its effect at once.
        library.parentFragmentManager.beginTransaction().detach(library).commitNow()
        assertFalse(listeners.contains(library))
        // Detaching the library page releases exactly two bound connections.
        assertEquals(bound - 2, shadowOf(activity.application).boundServiceConnections.size)
    }

    @Test
    fun aRecycledRowShowsItsOwnTypeDownloadAndPlayingState() {
        // A bare RecyclerView with a layout manager serves only as the parent for created holders.
        val parent = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        val albums = AlbumsAdapter(arrayListOf(Album().apply { type = "video"; downloadStatus = "downloading" },
                Album().apply { type = "audio"; downloadStatus = "none" }), activity, null)
        val row = albums.onCreateViewHolder(parent, 0)
        // One holder is bound to row 0 and then rebound to row 1, as recycling does. The checks
        // confirm row 1's audio, not-downloading state replaces row 0's video, downloading state.
        albums.onBindViewHolder(row, 0)
        albums.onBindViewHolder(row, 1)
        assertEquals(R.drawable.ic_outline_volume_up, shadowOf(row.albumTypeIcon.drawable).createdFromResId)
        assertEquals(View.GONE, row.downloadProgress.visibility)

        // Search hits are parsed from JSON carrying only is_audio.
        val hits = listOf("{\"is_audio\":false}", "{\"is_audio\":true}").map { Gson().fromJson(it, AlgoliaFormats.AlgoliaAlbum::class.java).apply { downloadStatus = "none" } }
        // The search adapter takes the context first, and its type is SEARCH.
        val results = AlbumsAdapter(activity, ArrayList(hits), null, AlbumsAdapter.AdapterType.SEARCH)
        val hit = results.onCreateViewHolder(parent, 0)
        results.onBindViewHolder(hit, 0)
        results.onBindViewHolder(hit, 1)
        assertEquals(R.drawable.ic_outline_volume_up, shadowOf(hit.albumTypeIcon.drawable).createdFromResId)

        val tracks = TracksAdapter(activity, mutableListOf(Track().apply { isVideo = true; isPlaying = true }, Track().apply { isVideo = true }), null)
        // Item 0 is a video, so its view type yields a VideoTrackViewHolder.
        val track = tracks.onCreateViewHolder(parent, tracks.getItemViewType(0)) as TracksAdapter.VideoTrackViewHolder
        tracks.onBindViewHolder(track, 0)
        tracks.onBindViewHolder(track, 1)
        // After rebinding to the second track, which is not playing, the playing state from the
        // first track must be gone.
        assertNull(track.trackImage.background)
        assertEquals(activity.getColor(R.color.colorDarkBackground), (track.itemParent.background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun settingsAreWrittenAndReadBack() {
        // The settings menu item starts SettingsActivity.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        settings.findViewById<CompoundButton>(R.id.settingsDownloadOverWifiSwitch).performClick()
        settings.findViewById<RadioButton>(R.id.settingsVideo480RadioButton).performClick()
        // Choosing 480 stores the string "480 P".
        assertEquals("480 P", PreferencesHelper().getString("keyVideoDownloadQuality"))
        assertTrue(PreferencesHelper().getString("keyDownloadOverWifi") != null)
        // The stream-quality switch was never touched, so its key was never written.
        assertNull(PreferencesHelper().getString("keyStreamHighQuality"))

        // A fresh SettingsActivity must read the saved values back into its controls.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(again.findViewById<CompoundButton>(R.id.settingsDownloadOverWifiSwitch).isChecked)
        assertFalse(again.findViewById<CompoundButton>(R.id.settingsStreamHighQualitySwitch).isChecked)
        assertTrue(again.findViewById<RadioButton>(R.id.settingsVideo480RadioButton).isChecked)
    }

    @Test
    fun sidebarItemsOpenTheirScreens() {
        val sidebar = activity.findViewById<NavigationView>(R.id.sidebarNavigationView).menu
        assertFalse(sidebar.findItem(R.id.sidebar_purchase).isVisible)
        activity.onNavigationItemSelected(sidebar.findItem(R.id.sidebar_call_timer))
        val timer = shadowOf(activity).nextStartedActivity
        assertEquals(StatsActivity::class.java.name, timer.component?.className)
        // The call-timer item opens StatsActivity with open_timer set to 1.
        assertEquals(1, timer.getIntExtra("open_timer", 0))
        activity.onNavigationItemSelected(sidebar.findItem(R.id.sidebar_support))
        // Reads what the Intercom client records as shown, as set up for these tests.
        assertEquals("messenger", Intercom.client().shown)
        activity.onNavigationItemSelected(sidebar.findItem(R.id.sidebar_create_account))
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("goToCreateAccount", false))
    }

    @Test
    fun anExpiredSessionSignsOutToTheIntro() {
        // keyLastUser is set before expiry so the test can check it survives sign-out.
        PreferencesHelper().putString("keyLastUser", "main-member@example.com")
        activity.onExpired()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Expiry clears the API token but keeps the last user.
        assertNull(PreferencesHelper().getString("keyApiToken"))
        assertEquals("main-member@example.com", PreferencesHelper().getString("keyLastUser"))
    }

    @Test
    fun permissionValidatorAnswersEachCase() {
        val album = Album().apply { permissions = arrayListOf("subscriber") }
        val validator = PermissionValidator()
        // Before this test writes keyApiPermissions, the stored permissions grant access to a
        // subscriber album.
        assertEquals(PermissionsResult.ACCESSIBLE, validator.canAccessAlbum(album))
        PreferencesHelper().putStringSet("keyApiPermissions", setOf("user"))
        // "user" without "subscriber" needs a subscription; "anyone" alone needs a login.
        assertEquals(PermissionsResult.SUBSCRIPTION_REQUIRED, validator.canAccessAlbum(album))
        PreferencesHelper().putStringSet("keyApiPermissions", setOf("anyone"))
        assertEquals(PermissionsResult.LOGIN_REQUIRED, validator.canAccessAlbum(album))
        PreferencesHelper().putStringSet("keyApiPermissions", setOf("user", "subscriber"))
        // A blueprint album, an id given as the string "999" and an album with no permissions are
        // each refused.
        assertEquals(PermissionsResult.NOT_ACCESSIBLE, validator.canAccessAlbum(Album().apply { permissions = arrayListOf("blueprint") }))
        assertEquals(PermissionsResult.NOT_ACCESSIBLE, validator.canAccessAlbum("999"))
        assertEquals(PermissionsResult.NOT_ACCESSIBLE, validator.canAccessAlbum(Album()))
    }

    @Test
    fun aSpinnerConfirmedWithNothingTickedReportsNothing() {
        // The attribute set gives the spinner's dialog a positive button labelled "OK".
        val spinner = SelectionSpinner(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.positiveButton, "OK").build())
        val confirmed = ArrayList<Int>()
        spinner.addOnConfirmListener(object : SelectionSpinner.OnConfirmListener { override fun onConfirm(selectedIndex: Int) { confirmed.add(selectedIndex) } })
        spinner.setItems(arrayOf("Audio", "Video"))
        spinner.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs any confirm callback posted by the click before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming with nothing ticked must not call onConfirm at all.
        assertTrue(confirmed.isEmpty())
    }
}
