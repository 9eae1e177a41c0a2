/*
 * Hosts the browsing screens in mainFragmentContainer and the single player fragment in a sliding
 * panel, binds to the playback and download services, and starts the first catalogue requests
 * through ApiClient. ApiClient answers through the RequestListener callbacks with an action
 * string, and onSuccess dispatches on it. Depending on the action it opens an album, plays a
 * track, starts a download check, or refreshes the list screens found by walking the fragment
 * tree. onSuccess reads idOfAlbumToOpen and idOfTrackToOpen, so those fields must hold the wanted
 * IDs before the matching answer arrives. A track asked for before the playback service connects
 * is held and played once it connects.
 */
package au.com.eldezo.eldezo.activity

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.apis.ApiClient
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.apis.RequestListener
import au.com.eldezo.eldezo.fragments.AlbumFragment
import au.com.eldezo.eldezo.fragments.AllPlaylistsFragment
import au.com.eldezo.eldezo.fragments.BaseFragment
import au.com.eldezo.eldezo.fragments.BluePrintFragment
import au.com.eldezo.eldezo.fragments.BluePrintOnDemandFragment
import au.com.eldezo.eldezo.fragments.LibraryFragment
import au.com.eldezo.eldezo.fragments.NewSectionFragment
import au.com.eldezo.eldezo.fragments.PlayerFragment
import au.com.eldezo.eldezo.fragments.PlaylistFragment
import au.com.eldezo.eldezo.fragments.SearchFragment
import au.com.eldezo.eldezo.fragments.TabFragment
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.service.DownloadService
import au.com.eldezo.eldezo.service.PlaybackService
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.JPPlayer
import au.com.eldezo.eldezo.utils.NestedScrollableViewHelper
import au.com.eldezo.eldezo.utils.PermissionValidator
import au.com.eldezo.eldezo.utils.PreferencesHelper
import au.com.eldezo.eldezo.utils.Utils

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.intercom.android.sdk.Intercom

import retrofit2.Response

/**
 * The members' library: loads the catalogue, hosts the browsing screens, the player panel and the
 * sidebar, and routes what the API answers to the screens that show it.
 */
class MainActivity : AppCompatActivity(), RequestListener, NavigationView.OnNavigationItemSelectedListener, JPPlayer.OnMinimizeListener {

    /**
     * Lets a screen hear the result of the storage write permission request; only one listener is
     * held at a time.
     */
    interface PermissionListener {
        fun onPermissionGrant()
        fun onPermissionDeny()
    }

    private val name = "MainActivity"

    var apiClient: ApiClient? = null
    /**
     * -1 means no track is playing; play sets it, and a track without an id also gives -1.
     */
    var playingTrackID: Long = -1
    /**
     * Read when "albumLoaded", "albumLoadedFromSearch" or "albumLoadedForDownload" arrives, to
     * find the album in CachedData.
     */
    var idOfAlbumToOpen: Int? = null
    /**
     * Read when "trackLoaded" or "trackLoadedForDownload" arrives, to find the track in
     * CachedData.
     */
    var idOfTrackToOpen: Int? = null

    /**
     * One player fragment serves the whole activity, and album screens register it as their track
     * change listener.
     */
    private val playerFragment = PlayerFragment()
    /**
     * Held only while a permission request is pending; it is cleared when the result arrives, so
     * it is answered once.
     */
    private var permissionListener: PermissionListener? = null
    private var playbackService: PlaybackService? = null
    private var downloadService: DownloadService? = null
    /**
     * Kept so the player reaches the playback service whether setPlayer or the service connection
     * happens second.
     */
    private var player: JPPlayer? = null
    /**
     * A track requested before the playback service connected; it is played and cleared once the
     * service connects.
     */
    private var trackToPlay: Track? = null

    private lateinit var slidingLayout: SlidingUpPanelLayout
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var sidebar: NavigationView

    private val playbackConnection = object : ServiceConnection {
        // The service gets the player before the pending track plays, so that play goes through
        // the attached player.
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            playbackService = (binder as PlaybackService.PlaybackServiceBinder).service
            player?.let { playbackService?.player = it }
            trackToPlay?.let { play(it) }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            playbackService = null
        }
    }

    private val downloadConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            downloadService = (binder as DownloadService.DownloadServiceBinder).service
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            downloadService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Crashlytics.log(name, "onCreate")

        setSupportActionBar(findViewById<Toolbar>(R.id.mainToolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_menu)

        sidebar = findViewById(R.id.sidebarNavigationView)
        sidebar.setNavigationItemSelectedListener(this)
        bottomNavigation = findViewById(R.id.mainBottomNavigationView)
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            showSection(item.itemId)
            true
        }
        slidingLayout = findViewById(R.id.mainSlidingLayout)
        slidingLayout.setScrollableViewHelper(NestedScrollableViewHelper())
        // The panel starts hidden and appears only when something plays or an album is opened in
        // the player.
        slidingLayout.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
        // Menus are first set from stored preferences and set again when "settingsLoaded" arrives.
        updateMenus()

        supportFragmentManager.beginTransaction().replace(R.id.playerFragmentContainer, playerFragment).commit()
        // The library item falls to the else branch of showSection, so the first screen is a
        // TabFragment.
        showSection(R.id.navigation_library)

        // Binding is asynchronous: playbackService stays null until onServiceConnected, which is
        // why play can queue a track.
        bindService(Intent(this, PlaybackService::class.java), playbackConnection, BIND_AUTO_CREATE)
        bindService(Intent(this, DownloadService::class.java), downloadConnection, BIND_AUTO_CREATE)

        apiClient = ApiClient(this).apply {
            getSettings()
            pullCategories(1)
            pullNewestAlbums(1)
            // Playlists already held in CachedData are not requested again.
            if (!CachedData.playlistsLoaded) pullPlaylists(1)
            loadDownloadedData()
        }
    }

    override fun onDestroy() {
        // These calls pair with the two bindService calls in onCreate.
        unbindService(playbackConnection)
        unbindService(downloadConnection)
        super.onDestroy()
    }

    /**
     * Login and create account show only with the blueprint permission and event access; the
     * timer and stats need a subscription, and purchase shows without one. The blueprint section
     * needs the permission and event access.
     */
    private fun updateMenus() {
        val hasSubscription = PreferencesHelper().getBoolean("keyHasActiveSubscription")
        // Both conditions must hold. For example, permissions containing "blueprint" with
        // eventAccessEnabled false still hide login, create account and the blueprint tab.
        val hasBlueprintAccess = PreferencesHelper().getStringSet("keyApiPermissions").contains("blueprint") &&
                PreferencesHelper().getBoolean("eventAccessEnabled")
        sidebar.menu.findItem(R.id.sidebar_login)?.isVisible = hasBlueprintAccess
        sidebar.menu.findItem(R.id.sidebar_create_account)?.isVisible = hasBlueprintAccess
        sidebar.menu.findItem(R.id.sidebar_call_timer)?.isVisible = hasSubscription
        sidebar.menu.findItem(R.id.sidebar_stats_tracker)?.isVisible = hasSubscription
        sidebar.menu.findItem(R.id.sidebar_purchase)?.isVisible = !hasSubscription
        bottomNavigation.menu.findItem(R.id.navigation_blueprint)?.isVisible = hasBlueprintAccess
    }

    /**
     * Any id other than new, search, playlists or blueprint, including navigation_library, shows a
     * TabFragment.
     */
    private fun showSection(itemId: Int) {
        val fragment = when (itemId) {
            R.id.navigation_new -> NewSectionFragment()
            R.id.navigation_search -> SearchFragment()
            R.id.navigation_playlists -> AllPlaylistsFragment()
            R.id.navigation_blueprint -> BluePrintFragment()
            else -> TabFragment()
        }
        // Popping the whole back stack first means a section switch starts clean, so back never
        // returns into another section's pushed screens.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.mainFragmentContainer, fragment).commit()
    }

    /**
     * Unlike showSection, these screens go on the back stack, so back returns to the screen that
     * opened them.
     */
    private fun openFragment(fragment: Fragment, arguments: Bundle) {
        fragment.arguments = arguments
        supportFragmentManager.beginTransaction()
                .replace(R.id.mainFragmentContainer, fragment)
                .addToBackStack(null)
                .commit()
    }

    /**
     * With the panel visible, collapsed or expanded, the album opens inside the player and the
     * panel expands. With the panel hidden, a full AlbumFragment is pushed instead. Only
     * ACCESSIBLE opens the album; the other three results show a login alert, a subscribe alert or
     * a toast.
     */
    fun openAlbum(albumID: String) {
        when (PermissionValidator().canAccessAlbum(albumID)) {
            PermissionValidator.PermissionsResult.ACCESSIBLE -> if (slidingLayout.panelState != SlidingUpPanelLayout.PanelState.HIDDEN) {
                playerFragment.openAlbum(albumID)
                showPlayerPanel(true)
            } else {
                val albumFragment = AlbumFragment()
                albumFragment.registerTrackChangeListener(playerFragment)
                openFragment(albumFragment, Bundle().apply { putString("albumID", albumID) })
            }
            PermissionValidator.PermissionsResult.LOGIN_REQUIRED -> showLoginAlert()
            PermissionValidator.PermissionsResult.SUBSCRIPTION_REQUIRED -> showSubscribeAlert()
            PermissionValidator.PermissionsResult.NOT_ACCESSIBLE -> Toast.makeText(this, R.string.error_album_not_accessible, Toast.LENGTH_SHORT).show()
        }
    }

    fun openCategory(categoryID: String) = openFragment(LibraryFragment(), Bundle().apply { putString("categoryID", categoryID) })

    /**
     * A null playlist id is sent as 0.
     */
    fun openPlaylist(playlistID: Int?) = openFragment(PlaylistFragment(), Bundle().apply { putInt("playlistID", playlistID ?: 0) })

    /**
     * BaseFragments call this so the toolbar shows their title.
     */
    fun onFragmentChange(fragment: BaseFragment) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = fragment.fragmentTitle
    }

    /**
     * Plays the track through the playback service, from its saved progress, and counts the play.
     */
    fun play(track: Track?) {
        track ?: return
        val service = playbackService
        // A later call before the connection replaces the pending track, so only the last request
        // plays.
        if (service == null) {
            trackToPlay = track
            return
        }
        // Cleared first, so that a later service connection does not replay this track.
        trackToPlay = null
        playingTrackID = track.id?.toLong() ?: -1
        // A track with no saved progress starts from 0 seconds.
        service.play(track, track.progressInSeconds ?: 0)
        apiClient?.countTrackPlays(track)
        // Passing false only makes a hidden panel collapsed; it does not expand it.
        showPlayerPanel(false)
    }

    /**
     * Online, the track's album is read again so its saved progress is fresh ("trackLoaded" then
     * plays it); offline, the track plays from what is stored.
     */
    fun fetchTrackProgress(track: Track?) {
        // A null track, or one without an album ID, does nothing.
        val albumID = track?.albumId ?: return
        if (Utils.isInternetConnected(this)) {
            // onSuccess finds the track by idOfTrackToOpen, not by this argument, so that field
            // must name the track.
            apiClient?.pullAlbum(albumID, "trackLoaded")
        } else {
            playerFragment.setPlayingTrack(track)
        }
    }

    /**
     * Works whether or not the service is already connected; otherwise the connection callback
     * hands over the player later.
     */
    fun setPlayer(jpPlayer: JPPlayer) {
        player = jpPlayer
        // Minimizing in the player collapses the panel through onPlayerMinimize.
        jpPlayer.addOnMinimizeListener(this)
        playbackService?.player = jpPlayer
    }

    /**
     * If permission is already granted, the listener is answered at once; otherwise it is kept and
     * answered in onRequestPermissionsResult.
     */
    fun checkWritePermission(listener: PermissionListener) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGrant()
        } else {
            permissionListener = listener
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_PERMISSION_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != WRITE_PERMISSION_REQUEST) return
        // If no listener is waiting, the result is dropped.
        val listener = permissionListener ?: return
        permissionListener = null
        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) listener.onPermissionGrant() else listener.onPermissionDeny()
    }

    /**
     * Walks the fragment tree depth first: each fragment comes before the fragments in its child
     * manager, so nested BaseFragments also receive updates.
     */
    private fun baseFragments(manager: FragmentManager = supportFragmentManager): List<BaseFragment> =
            manager.fragments.flatMap { (if (it is BaseFragment) listOf(it) else listOf()) + baseFragments(it.childFragmentManager) }

    /**
     * runOnUiThread lets callers off the main thread report progress safely to the views.
     */
    fun setTrackDownloadProgress(trackID: Int, progress: Int) = runOnUiThread {
        baseFragments().forEach { it.setTrackDownloadProgress(trackID, progress) }
    }

    fun setDownloadProgress(album: Album?, progress: Int) = runOnUiThread {
        baseFragments().forEach { it.setAlbumDownloadProgress(album, progress) }
    }

    /**
     * Deletion triggers a refresh of the list screens so they drop the album.
     */
    fun onAlbumDeleted(album: Album?) {
        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDeleted")
        refreshData()
    }

    /**
     * Shows the screens the data the API just answered.
     */
    private fun refreshData() = runOnUiThread {
        // Only these four fragment types are refreshed; any other BaseFragment is left unchanged.
        baseFragments().forEach {
            when (it) {
                is LibraryFragment -> it.updateData()
                is NewSectionFragment -> it.updateData()
                is AllPlaylistsFragment -> it.updateData()
                is BluePrintOnDemandFragment -> it.refreshData()
            }
        }
    }

    fun showLoginAlert() {
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(R.string.login_required)
                .setPositiveButton(R.string.log_in) { _, _ -> startActivity(Intent(this, IntroActivity::class.java).putExtra("goToLogin", true)) }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    fun showSubscribeAlert() {
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setMessage(R.string.subscription_required)
                .setPositiveButton(R.string.subscribe) { _, _ -> startActivity(Intent(this, MembershipActivity::class.java)) }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    fun hidePlayerPanel() {
        slidingLayout.panelState = SlidingUpPanelLayout.PanelState.HIDDEN
    }

    fun showPlayerPanel(expand: Boolean) {
        // A hidden panel becomes collapsed; a panel that is already visible keeps its state unless
        // expand is set.
        if (slidingLayout.panelState == SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        }
        // Setting a state aborts a running settle, which reports the slide again: expand only a panel at rest.
        if (expand && slidingLayout.panelState !in listOf(SlidingUpPanelLayout.PanelState.EXPANDED, SlidingUpPanelLayout.PanelState.DRAGGING)) expandPlayerPanel()
    }

    fun expandPlayerPanel() {
        slidingLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
    }

    override fun onPlayerMinimize() {
        slidingLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }

    fun registerSlidingPanelStateListener(listener: SlidingUpPanelLayout.PanelSlideListener) {
        slidingLayout.addPanelSlideListener(listener)
    }

    /**
     * The bottom bar slides out as the player panel opens: offset 1 shows it, 0 hides it.
     */
    fun changeBottomBarState(offset: Float) {
        // For example, with a height of 56 px and an offset of 0.25, translationY is 42 px, so
        // most of the bar is off screen.
        bottomNavigation.translationY = bottomNavigation.height * (1 - offset)
    }

    /**
     * Plays the live stream over the whole screen from the given position; back returns to the
     * blueprint section.
     */
    fun enterBluePrintFullscreen(position: Int) {
        // The container covers the content; onBackPressed stops playback and hides it.
        findViewById<View>(R.id.mainFullscreenContainer).visibility = View.VISIBLE
        val videoView = findViewById<VideoView>(R.id.mainFullscreenVideoView)
        videoView.setVideoURI(Uri.parse(CachedData.blueprintLiveStreamUrl))
        // VideoView.seekTo takes milliseconds.
        videoView.seekTo(position)
        videoView.start()
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.mainDrawerLayout)
        val fullscreen = findViewById<View>(R.id.mainFullscreenContainer)
        // Each press closes one layer, in this order: fullscreen video, then the drawer, then the
        // expanded panel. Only when none is open does back go to the default handling.
        when {
            fullscreen.visibility == View.VISIBLE -> {
                findViewById<VideoView>(R.id.mainFullscreenVideoView).stopPlayback()
                fullscreen.visibility = View.GONE
            }
            drawer.isDrawerOpen(GravityCompat.START) -> drawer.closeDrawer(GravityCompat.START)
            // Back collapses the player rather than hiding it, so playback controls stay
            // reachable.
            slidingLayout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED -> onPlayerMinimize()
            else -> super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The home button shows the menu icon set in onCreate and opens the sidebar.
            android.R.id.home -> {
                findViewById<DrawerLayout>(R.id.mainDrawerLayout).openDrawer(GravityCompat.START)
                true
            }
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        findViewById<DrawerLayout>(R.id.mainDrawerLayout).closeDrawer(GravityCompat.START)
        when (item.itemId) {
            R.id.sidebar_training -> showSection(R.id.navigation_library)
            // Opens the same StatsActivity as the stats tracker, with the open_timer extra set.
            R.id.sidebar_call_timer -> startActivity(Intent(this, StatsActivity::class.java).putExtra("open_timer", 1))
            R.id.sidebar_stats_tracker -> startActivity(Intent(this, StatsActivity::class.java))
            R.id.sidebar_support -> Intercom.client().displayMessenger()
            R.id.sidebar_help -> Intercom.client().displayHelpCenter()
            R.id.sidebar_login -> startActivity(Intent(this, IntroActivity::class.java).putExtra("goToLogin", true))
            R.id.sidebar_create_account -> startActivity(Intent(this, IntroActivity::class.java).putExtra("goToCreateAccount", true))
            R.id.sidebar_purchase -> startActivity(Intent(this, MembershipActivity::class.java))
        }
        // Returning true for every item marks it selected even when no case matched.
        return true
    }

    override fun onLoading() {
        runOnUiThread { findViewById<View>(R.id.loader).visibility = View.VISIBLE }
    }

    /**
     * The loader hides on every success. The action string picks the follow-up, and any action not
     * listed refreshes the list screens.
     */
    override fun onSuccess(response: Response<JsonObject>?, action: String?) {
        runOnUiThread {
            findViewById<View>(R.id.loader).visibility = View.GONE
            when (action) {
                "settingsLoaded" -> {
                    updateMenus()
                    // Blueprint albums are pulled only when updateMenus has just made the
                    // blueprint tab visible.
                    if (bottomNavigation.menu.findItem(R.id.navigation_blueprint).isVisible) apiClient?.pullBluePrintAlbums()
                }
                "albumLoaded" -> idOfAlbumToOpen?.let { id ->
                    downloadService?.checkDownloadedAndUpdate(CachedData.getAlbumWithID(id), id)
                    // Opening goes through openAlbum, so the permission check still decides
                    // whether the album actually opens.
                    openAlbum(id.toString())
                }
                "albumLoadedFromSearch" -> idOfAlbumToOpen?.let { openAlbum(it.toString()) }
                "albumLoadedForDownload" -> CachedData.getAlbumWithID(idOfAlbumToOpen)?.let { album ->
                    baseFragments().firstOrNull { it.isResumed }?.onDownloadChecked(album, "none" == album.downloadStatus)
                }
                // Only a track of an album the user may open plays; openAlbum answers the others.
                "trackLoaded" -> CachedData.getTrackWithID(idOfTrackToOpen)?.let { track ->
                    if (PermissionValidator().canAccessAlbum(track.album) == PermissionValidator.PermissionsResult.ACCESSIBLE) playerFragment.setPlayingTrack(track)
                    else openAlbum(track.albumId.toString())
                }
                "trackLoadedForDownload" -> CachedData.getTrackWithID(idOfTrackToOpen)?.let { track ->
                    baseFragments().firstOrNull { it.isResumed }?.onTrackDownloadClick(track, true)
                }
                else -> refreshData()
            }
        }
    }

    override fun onFailure(response: Response<JsonObject>?, stringResID: Int) {
        Crashlytics.log(response?.toString(), name, "onFailure")
        runOnUiThread {
            findViewById<View>(R.id.loader).visibility = View.GONE
            // Offline failures are silent apart from hiding the loader.
            if (Utils.isInternetConnected(this)) Toast.makeText(this, stringResID, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onValidationFailure(response: Response<JsonObject>?) {
        // Validation failures are only logged on this screen.
        Crashlytics.log(response?.toString(), name, "onValidationFailure")
    }

    /**
     * The session is over: sign out and start again at the intro, keeping only the last user.
     */
    override fun onExpired() {
        Crashlytics.log("401 Error, signing out", name, "onExpired")
        Intercom.client().logout()
        // keyLastUser is read before the clear and written back after it, so it survives sign-out.
        val lastUser = PreferencesHelper().getString("keyLastUser")
        PreferencesHelper().clear()
        PreferencesHelper().putString("keyLastUser", lastUser)
        val intent = Intent(this, IntroActivity::class.java)
        // Clearing the task stops back from returning to screens of the signed-out session.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    companion object {
        /**
         * onRequestPermissionsResult ignores results that carry any other request code.
         */
        private const val WRITE_PERMISSION_REQUEST = 1
    }
}
