package au.com.eldezo.eldezo.apis

import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.Playlist
import au.com.eldezo.eldezo.models.Track

import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-memory copy of what the API and the downloads hold, shared by the whole process.
 * Categories are Albums with isCategory set; a top-level category has no parent. ApiClient's
 * threads fill albums and allTracks together, so those two can be read while they grow.
 */
object CachedData {

    val albums: MutableList<Album> = CopyOnWriteArrayList()
    var newAlbums = ArrayList<Album>()
    val allTracks: MutableList<Track> = CopyOnWriteArrayList()
    var categories: ArrayList<Album>? = ArrayList()
    var playlists = ArrayList<Playlist>()
    var downloadedAlbums = ArrayList<Album>()
    var loadedCategories = HashSet<Int>()
    var verifiedDownloadedAlbumIDs = HashSet<Int>()

    var categoriesLoaded = false
    var newAlbumsLoaded = false
    var playlistsLoaded = false
    var realmDataLoaded = false

    var bluePrintCategoryId: String? = null
    var blueprintLiveStreamUrl: String? = null

    /**
     * The albums of the blueprint category, or null until its id is known.
     */
    val bluePrintAlbums: ArrayList<Album>?
        get() = bluePrintCategoryId?.let { getAlbumsInCategory(it) }

    fun getAlbumWithID(id: Int?): Album? = albums.find { it.id == id }

    fun getNewAlbumWithID(id: Int?): Album? = newAlbums.find { it.id == id }

    fun getDownloadedAlbumWithID(id: Int?): Album? = downloadedAlbums.find { it.id == id }

    fun getTrackWithID(id: Int?): Track? = allTracks.find { it.id == id }

    fun getCategoryWithID(id: Int?): Album? = categories?.find { it.id == id }

    fun getPlaylistWithID(id: Int?): Playlist? = playlists.find { it.id == id }

    /**
     * The first track of the album, in the order the API gave them.
     */
    fun getTrackWithAlbumID(albumID: Int?): Track? = allTracks.find { it.albumId == albumID }

    fun getAlbumsInCategory(categoryID: String?): ArrayList<Album> = ArrayList(albums.filter { it.categoryId == categoryID })

    fun getCategoriesInCategory(categoryID: Int?): ArrayList<Album>? = categories?.filter { it.parentCategoryID == categoryID }?.let { ArrayList(it) }

    fun getTopLevelCategories(): ArrayList<Album> = ArrayList(categories?.filter { it.parentCategoryID == null } ?: listOf())

    /**
     * The albums with these ids, in the ids' order; ids not cached are left out.
     */
    fun getAlbumsWithIDs(ids: ArrayList<Int>?): ArrayList<Album>? = ids?.mapNotNull { getAlbumWithID(it) }?.let { ArrayList(it) }

    fun isAlbumDownloaded(id: Int?): Boolean = getDownloadedAlbumWithID(id) != null

    fun isTrackDownloaded(id: Int): Boolean = downloadedAlbums.any { album -> album.tracks?.any { it.id == id && it.isDownloaded } == true }

    /**
     * Drops the stored (downloaded) copy of the album from the albums list, so the copy the API
     * sends takes its place.
     */
    fun replaceDownloadedVersion(id: Int?) {
        val downloaded = getDownloadedAlbumWithID(id) ?: return
        albums.removeAll { it === downloaded }
    }

    fun updateDownloadedAlbum(album: Album?) {
        album ?: return
        val index = downloadedAlbums.indexOfFirst { it.id == album.id }
        if (index == -1) downloadedAlbums.add(album) else downloadedAlbums[index] = album
    }

    fun clear() {
        albums.clear()
        newAlbums.clear()
        allTracks.clear()
        categories?.clear()
        playlists.clear()
        downloadedAlbums.clear()
        loadedCategories.clear()
        verifiedDownloadedAlbumIDs.clear()
        categoriesLoaded = false
        newAlbumsLoaded = false
        playlistsLoaded = false
        realmDataLoaded = false
    }
}
