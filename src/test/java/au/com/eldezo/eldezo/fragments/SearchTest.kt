/*
 * Checks SearchFragment inside MainActivity against the stub server. setUp signs in, waits for the
 * newest albums, switches the bottom navigation to search and waits until the fragment is resumed.
 * type puts text into the search field, which starts a query. The tests then poll filteredAlbums,
 * filteredTracks and isLoading, and read the RecyclerView, whose adapter follows the selected tab:
 * albums on tab 0 and tracks on tab 1.
 */
package au.com.eldezo.eldezo.fragments

import android.os.Looper
import android.view.View
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import au.com.eldezo.eldezo.AppTestRunner
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.signIn
import au.com.eldezo.eldezo.utils.SelectionSpinner
import au.com.eldezo.eldezo.waitUntil

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import stubserver.StubServer

import java.time.Duration

@RunWith(AppTestRunner::class)
class SearchTest {

    private lateinit var activity: MainActivity
    private lateinit var search: SearchFragment

    @Before
    fun setUp() {
        signIn("search@example.com")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { CachedData.newAlbumsLoaded }
        activity.findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.navigation_search
        waitUntil { activity.supportFragmentManager.fragments.any { it is SearchFragment && it.isResumed } }
        search = activity.supportFragmentManager.fragments.filterIsInstance<SearchFragment>().single()
    }

    private fun type(text: String) = search.requireView().findViewById<EditText>(R.id.searchEditText).setText(text)

    private fun results() = search.requireView().findViewById<RecyclerView>(R.id.searchRecyclerView)

    private fun showTab(position: Int) = search.requireView().findViewById<TabLayout>(R.id.searchPageTabLayout).getTabAt(position)!!.select()

    @Test
    fun typingListsMatchingAlbumsAndTracksAndOpensAnUncachedHit() {
        type("rhythm")
        // Both lists fill asynchronously, so the test waits until each holds at least one hit.
        waitUntil { search.filteredAlbums!!.isNotEmpty() && search.filteredTracks!!.isNotEmpty() }
        // Every album title, lowercased, must contain the query, so matching is checked
        // case-insensitively.
        assertTrue(search.filteredAlbums!!.all { it.title!!.lowercase().contains("rhythm") })
        assertEquals(search.filteredAlbums!!.size, results().adapter!!.itemCount)
        showTab(1)
        assertEquals(search.filteredTracks!!.size, results().adapter!!.itemCount)
        assertTrue(search.filteredTracks!!.all { it.title!!.lowercase().contains("rhythm") })

        showTab(0)
        val hit = search.filteredAlbums!!.first()
        // Removing the hit from CachedData makes the click fetch the album, which must then be
        // cached and shown in a resumed AlbumFragment.
        CachedData.albums.removeAll { it.id == hit.id }
        search.onAlbumClick(hit)
        waitUntil { activity.supportFragmentManager.fragments.any { it is AlbumFragment && it.isResumed } }
        assertEquals(hit.id, CachedData.getAlbumWithID(hit.id)?.id)
    }

    @Test
    fun aTrackHitPlaysOnlyWhenItsAlbumMayBeOpened() {
        // Types a title and takes its track, then removes the track's album and all that album's
        // tracks from the cache so the click has to fetch them.
        fun tapUncachedTrack(title: String) {
            type(title)
            waitUntil { search.filteredTracks!!.any { it.title == title } }
            val hit = search.filteredTracks!!.first { it.title == title }
            CachedData.albums.removeAll { it.id == hit.albumId }
            CachedData.allTracks.removeAll { it.albumId == hit.albumId }
            search.onTrackClick(hit)
        }

        // This user may not open the blueprint track's album, so the click must show the
        // not-accessible toast and the stub must count no play of track 1311.
        tapUncachedTrack("Blueprint Q and A part 1")
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_album_not_accessible) }
        assertEquals(0, StubServer.playCount(1311))

        tapUncachedTrack("Team Rhythm part 2")
        // An ordinary track's album can be fetched, so the stub counts exactly one play of it.
        waitUntil { StubServer.playCount(1252) == 1 }
    }

    @Test
    fun theTypeFilterKeepsOnlyTheSelectedTypes() {
        type("rhythm")
        waitUntil { search.filteredAlbums!!.isNotEmpty() && search.filteredTracks!!.isNotEmpty() }
        val spinner = search.requireView().findViewById<SelectionSpinner>(R.id.searchFilterSpinner)
        // Opens the spinner dialog, selects option 1, dismisses the dialog and idles the main
        // looper; after that only audio albums and no video tracks are expected.
        spinner.performClick()
        spinner.onClick(ShadowDialog.getLatestDialog(), 1, false)
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(search.filteredAlbums!!.isNotEmpty() && search.filteredAlbums!!.all { it.isAudio == true })
        assertTrue(search.filteredTracks!!.none { it.isVideo })
    }

    @Test
    fun pagingStopsAtTheLastPageAndBlankTextSendsNoQuery() {
        type("part")
        // The first page of track results holds 10.
        waitUntil { search.filteredTracks!!.size == 10 && !search.isLoading }
        showTab(1)
        var shown = 0
        // Scrolls to the last shown row until a load adds no more rows; all 85 matches must then
        // be held, so paging ends at the last page.
        while (results().adapter!!.itemCount > shown) {
            shown = results().adapter!!.itemCount
            results().scrollToPosition(shown - 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            waitUntil { !search.isLoading }
        }
        assertEquals(85, search.filteredTracks!!.size)

        // Blank text must not start a load and must leave the list empty.
        type("   ")
        search.search()
        assertFalse(search.isLoading)
        assertEquals(0, results().adapter!!.itemCount)
    }
}
