/*
 * Drives the blueprint section of MainActivity for a user who holds the blueprint permission.
 * setUp signs in and waits until the bottom navigation shows the blueprint item and category 11
 * has loaded. It then selects the item and waits for the live event and on-demand pages inside
 * BluePrintFragment's child fragment manager. The tests act on those two fragments through their
 * views and CachedData: the on-demand album list, the live player and fullscreen mode, the
 * empty-list message, the expand button and download progress.
 */
package au.com.eldezo.eldezo.fragments

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.VideoView

import androidx.recyclerview.widget.RecyclerView

import au.com.eldezo.eldezo.AppTestRunner
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.adapters.AlbumsAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.signIn
import au.com.eldezo.eldezo.waitUntil

import com.google.android.material.bottomnavigation.BottomNavigationView

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class BluePrintTest {

    private lateinit var activity: MainActivity
    private lateinit var liveEvent: BluePrintLiveEventFragment
    private lateinit var onDemand: BluePrintOnDemandFragment

    @Before
    fun setUp() {
        signIn("blueprint@example.com", permissions = listOf("user", "subscriber", "blueprint"))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.mainBottomNavigationView)
        // Selection waits for category 11 as well as the visible item, because the on-demand list
        // is expected to show that category's albums.
        waitUntil { navigation.menu.findItem(R.id.navigation_blueprint).isVisible && CachedData.loadedCategories.contains(11) }
        navigation.selectedItemId = R.id.navigation_blueprint
        // The pages are looked up again on each poll because the fragments appear later; the
        // on-demand page counts as ready once its view exists.
        waitUntil {
            val pages = activity.supportFragmentManager.fragments.filterIsInstance<BluePrintFragment>().firstOrNull()?.childFragmentManager?.fragments
            pages?.filterIsInstance<BluePrintOnDemandFragment>()?.firstOrNull()?.view != null
        }
        // single() fails the setup if more than one BluePrintFragment, or more than one page of a
        // kind, is attached.
        val pages = activity.supportFragmentManager.fragments.filterIsInstance<BluePrintFragment>().single().childFragmentManager.fragments
        liveEvent = pages.filterIsInstance<BluePrintLiveEventFragment>().single()
        onDemand = pages.filterIsInstance<BluePrintOnDemandFragment>().single()
    }

    private fun live(id: Int) = liveEvent.requireView().findViewById<View>(id)

    @Test
    fun theSectionListsBlueprintAlbumsAndPlaysTheLiveStream() {
        val adapter = onDemand.requireView().findViewById<RecyclerView>(R.id.bluePrintAlbumsRecyclerView).adapter as AlbumsAdapter
        // The ids are sorted, so only the set of albums, 129 to 131, is checked and not their
        // order in the adapter.
        assertEquals(listOf(129, 130, 131), (0 until adapter.itemCount).map { adapter.getItem(it)!!.id!! }.sorted())

        val stream = CachedData.blueprintLiveStreamUrl
        val video = live(R.id.bpPlayerVideoView) as VideoView
        // The first tap plays the URL cached at start and the second toggles the player; after the
        // cached URL changes, a third tap must still show the first URL.
        live(R.id.bpPlayerPlayImageButton).performClick()
        assertEquals(stream, shadowOf(video).videoURIString)
        live(R.id.bpPlayerPlayImageButton).performClick()
        CachedData.blueprintLiveStreamUrl = "https://media.example/live/other.m3u8"
        live(R.id.bpPlayerPlayImageButton).performClick()
        assertEquals(stream, shadowOf(video).videoURIString)

        // A position of 42 000 ms set on the inline view must carry over to the fullscreen view.
        video.seekTo(42_000)
        live(R.id.bpPlayerFullscreenButton).performClick()
        val fullscreen = activity.findViewById<VideoView>(R.id.mainFullscreenVideoView)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainFullscreenContainer).visibility)
        assertEquals(42_000, fullscreen.currentPosition)
        // Back leaves fullscreen by hiding the container.
        activity.onBackPressed()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainFullscreenContainer).visibility)
    }

    @Test
    fun emptyListMessageQandAPanelAndProgressReset() {
        val blueprintCategory = CachedData.bluePrintCategoryId
        // the list is built again before the blueprint category is known
        CachedData.bluePrintCategoryId = null
        // Detaching and then attaching with commitNow rebuilds the view synchronously while the id
        // is null.
        onDemand.parentFragmentManager.beginTransaction().detach(onDemand).commitNow()
        onDemand.parentFragmentManager.beginTransaction().attach(onDemand).commitNow()
        // An id that matches no albums must show the empty-list message; restoring the real id and
        // refreshing must hide it again.
        CachedData.bluePrintCategoryId = "999"
        onDemand.refreshData()
        assertEquals(View.VISIBLE, onDemand.requireView().findViewById<TextView>(R.id.bluePrintAlbumsMessenger).visibility)
        CachedData.bluePrintCategoryId = blueprintCategory
        onDemand.refreshData()
        assertEquals(View.GONE, onDemand.requireView().findViewById<TextView>(R.id.bluePrintAlbumsMessenger).visibility)

        val expand = live(R.id.expandPigeonholeButton) as ImageButton
        // Each click switches the button's icon between the down icon and the expand icon.
        expand.performClick()
        assertEquals(R.drawable.icon_down, shadowOf(expand.drawable).createdFromResId)
        expand.performClick()
        assertEquals(R.drawable.expand_icon, shadowOf(expand.drawable).createdFromResId)

        val album = CachedData.bluePrintAlbums!!.first()
        // Progress of 40 must reach the adapter's own copy of the album, found by id, while the
        // list keeps its three items; -1 resets that copy to 0.
        onDemand.setAlbumDownloadProgress(album, 40)
        val adapter = onDemand.requireView().findViewById<RecyclerView>(R.id.bluePrintAlbumsRecyclerView).adapter as AlbumsAdapter
        assertEquals(3, adapter.itemCount)
        val shown = (0 until adapter.itemCount).map { adapter.getItem(it)!! }.first { it.id == album.id }
        assertEquals(40, shown.downloadProgress)
        onDemand.setAlbumDownloadProgress(album, -1)
        assertEquals(0, shown.downloadProgress)
    }
}
