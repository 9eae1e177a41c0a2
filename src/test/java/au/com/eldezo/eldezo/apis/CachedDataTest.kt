/*
 * Exercises CachedData's lookups directly on hand-built Album and Track objects, with no server or
 * activity. album and track set only the fields these lookups read. setUp clears the shared
 * singleton so that each test starts from empty lists.
 */
package au.com.eldezo.eldezo.apis

import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.Track

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class CachedDataTest {

    private fun album(id: Int, category: String? = null, parent: Int? = null, isCategory: Boolean = false) = Album().apply {
        this.id = id
        categoryId = category
        parentCategoryID = parent
        this.isCategory = isCategory
    }

    private fun track(id: Int, albumId: Int, downloaded: Boolean = false) = Track().apply {
        this.id = id
        this.albumId = albumId
        isDownloaded = downloaded
    }

    @Before
    fun setUp() = CachedData.clear()

    @Test
    fun categoriesAreFoundByParentAndAlbumsByCategory() {
        CachedData.categories?.addAll(listOf(album(1, isCategory = true), album(5, parent = 1, isCategory = true),
                album(2, isCategory = true), album(6, parent = 1, isCategory = true)))
        CachedData.albums.addAll(listOf(album(101, "5"), album(102, "6"), album(103, "5")))

        // Categories without a parent are top level and come back in insertion order, 1 then 2.
        assertEquals(listOf(1, 2), CachedData.getTopLevelCategories().map { it.id })
        assertEquals(listOf(5, 6), CachedData.getCategoriesInCategory(1)?.map { it.id })
        assertEquals(listOf(101, 103), CachedData.getAlbumsInCategory("5").map { it.id })
        // Results follow the requested id order and skip an unknown id such as 999; a null list
        // gives null, not an empty list.
        assertEquals(listOf(103, 101), CachedData.getAlbumsWithIDs(arrayListOf(103, 999, 101))?.map { it.id })
        assertNull(CachedData.getAlbumsWithIDs(null))
    }

    @Test
    fun aTrackCountsAsDownloadedOnlyInADownloadedAlbum() {
        val downloaded = album(101).apply { tracks = listOf(track(1, 101, downloaded = true), track(2, 101)) }
        CachedData.downloadedAlbums.add(downloaded)
        CachedData.allTracks.addAll(listOf(track(3, 102), track(4, 102)))

        assertTrue(CachedData.isAlbumDownloaded(101))
        assertFalse(CachedData.isAlbumDownloaded(102))
        // Track 1 is flagged downloaded inside downloaded album 101 while track 2 is not, so the
        // album alone does not make its tracks count as downloaded.
        assertTrue(CachedData.isTrackDownloaded(1))
        assertFalse(CachedData.isTrackDownloaded(2))
        // Of album 102's two tracks, the one added first, id 3, is returned.
        assertEquals(3, CachedData.getTrackWithAlbumID(102)?.id)
    }

    @Test
    fun theApiCopyReplacesTheDownloadedOne() {
        val downloaded = album(101)
        CachedData.downloadedAlbums.add(downloaded)
        CachedData.albums.addAll(listOf(downloaded, album(102)))

        // Album 101 is also in downloadedAlbums, so after the replacement it can't be found
        // through getAlbumWithID; album 102, not downloaded, stays findable.
        CachedData.replaceDownloadedVersion(101)
        assertNull(CachedData.getAlbumWithID(101))
        CachedData.replaceDownloadedVersion(102)
        assertEquals(102, CachedData.getAlbumWithID(102)?.id)

        val updated = album(101)
        // Updating swaps in the new object by id instead of adding a second entry, so the list
        // still holds one album.
        CachedData.updateDownloadedAlbum(updated)
        assertSame(updated, CachedData.getDownloadedAlbumWithID(101))
        assertEquals(1, CachedData.downloadedAlbums.size)
    }
}
