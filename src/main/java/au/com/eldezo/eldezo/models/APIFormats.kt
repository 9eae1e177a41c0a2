/*
 * Maps JSON:API-style server responses onto the app's own models. Gson fills these nested classes:
 * each resource carries an "id", an "attributes" object and sometimes "relationships". Converter
 * getters then copy the fields into `Album`, `Track`, `File` and `Playlist` objects. Categories
 * become `Album` objects flagged `isCategory`. Album conversion asks `CachedData` whether the
 * album and its tracks are downloaded, so the download fields reflect the cache at the time each
 * converter runs. Every JSON field is nullable with a null default, so a missing key stays null
 * rather than failing.
 */
package au.com.eldezo.eldezo.models

import au.com.eldezo.eldezo.apis.CachedData
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class APIFormats {
    /**
     * Wraps the top-level "data" array of a category list response.
     */
    inner class CategoryListAPI {
        @SerializedName("data")
        @Expose
        val data: List<CategoryAPI>? = null
    }

    inner class CategoryAPI {
        @SerializedName("id")
        @Expose
        val id: Int? = null
        @SerializedName("attributes")
        @Expose
        val attributes: CategoryAttributes? = null

        /**
         * Builds a new `Album` on every read. Fields with no category counterpart (type, tracks,
         * files, download state) keep the `Album` defaults. `isCategory` is the only marker that
         * separates this result from a real album.
         */
        val category: Album
            get() {
                val category = Album()
                category.id = id
                category.parentCategoryID = attributes?.parentID
                category.title = attributes?.title
                category.description = attributes?.description
                category.icon = attributes?.icon
                category.mobileImage = attributes?.mobileImage
                category.isCategory = true
                return category
            }
    }

    inner class CategoryAttributes {
        @SerializedName("parent_id")
        @Expose
        val parentID: Int? = null
        @SerializedName("title")
        @Expose
        val title: String? = null
        @SerializedName("description")
        @Expose
        val description: String? = null
        @SerializedName("icon")
        @Expose
        val icon: String? = null
        @SerializedName("mobile_image")
        @Expose
        val mobileImage: String? = null
    }

    /**
     * Album lists nest one level deeper than categories: "data" is an object whose "albums" array
     * holds the resources.
     */
    inner class AlbumListAPI {
        @SerializedName("data")
        @Expose
        val data: AlbumsListAPI? = null
    }

    inner class SingleAlbumAPI {
        @SerializedName("data")
        @Expose
        val data: AlbumAPI? = null
    }

    /**
     * Also used as a playlist's relationships, where "albums" holds full album resources.
     */
    inner class AlbumsListAPI {
        @SerializedName("albums")
        @Expose
        val albums: List<AlbumAPI>? = null
    }

    inner class AlbumAPI {
        @SerializedName("id")
        @Expose
        val id: Int? = null
        @SerializedName("attributes")
        @Expose
        val attributes: AlbumAttributes? = null
        @SerializedName("relationships")
        @Expose
        val relationships: RelationshipsListAPI? = null

        /**
         * Builds a fresh `Album` and queries `CachedData` on each read. Album download state is
         * all-or-nothing: "downloaded" with 100, or "none" with 0. Missing relationships give
         * empty track and file lists, not null.
         */
        val album: Album get() {
            val album = Album()
            album.id = id
            album.title = attributes?.title
            album.description = attributes?.description
            album.mobileImage = attributes?.mobileImage
            album.icon = attributes?.icon
            album.type = attributes?.type
            album.publishedAt = attributes?.publishedAt
            album.createdAt = attributes?.createdAt
            album.released = attributes?.released
            // A category_id of 12 becomes "12", and a missing one becomes "0", so `categoryId` is
            // never null here.
            album.categoryId = (attributes?.categoryID ?: 0).toString()
            album.permissions = attributes?.permissions
            val isAlbumDownloaded = CachedData.isAlbumDownloaded(id)
            album.downloadStatus = if (isAlbumDownloaded) "downloaded" else "none"
            album.downloadProgress = if (isAlbumDownloaded) 100 else 0
            val tracks = mutableListOf<Track>()
            // The video flag is true only when the album type is exactly "video"; a null type
            // gives false. The album-level download result is passed down because each track's
            // check depends on it.
            relationships?.tracks?.forEach { track ->
                tracks.add(track.getTrack(attributes?.type == "video", isAlbumDownloaded))
            }
            album.tracks = tracks
            val files = mutableListOf<File>()
            // Files keep the order they have in the response.
            relationships?.files?.forEach { file ->
                files.add(file.file)
            }
            album.files = files
            return album
        }
    }

    inner class AlbumAttributes {
        @SerializedName("title")
        @Expose
        val title: String? = null
        @SerializedName("description")
        @Expose
        val description: String? = null
        @SerializedName("mobile_image")
        @Expose
        val mobileImage: String? = null
        @SerializedName("icon")
        @Expose
        val icon: String? = null
        @SerializedName("type")
        @Expose
        val type: String? = null
        @SerializedName("published_at")
        @Expose
        val publishedAt: String? = null
        @SerializedName("created_at")
        @Expose
        val createdAt: String? = null
        @SerializedName("released")
        @Expose
        val released: String? = null
        @SerializedName("category_id")
        @Expose
        val categoryID: Int? = null
        @SerializedName("permission_levels")
        @Expose
        val permissions: List<String>? = null
    }

    /**
     * Album relationships; playlist relationships use `AlbumsListAPI` instead.
     */
    inner class RelationshipsListAPI {
        @SerializedName("tracks")
        @Expose
        val tracks: List<TrackAPI>? = null
        @SerializedName("files")
        @Expose
        val files: List<FileAPI>? = null
    }

    inner class TrackAPI {
        @SerializedName("id")
        @Expose
        val id: Int? = null
        @SerializedName("attributes")
        @Expose
        val attributes: TrackAttributes? = null

        /**
         * Starts every track in the not-downloaded state with an empty `downloadUrl`, then
         * switches to downloaded only when all three conditions below hold. For example, a cached
         * track in an album that is not marked downloaded still ends up "none" with progress 0. A
         * null `isVideo` counts as false.
         */
        fun getTrack(isVideo: Boolean?, isAlbumDownloaded: Boolean): Track {
            val track = Track()
            track.id = id
            track.albumId = attributes?.albumId
            track.sequence = attributes?.sequence
            track.title = attributes?.title
            track.description = attributes?.description
            track.fileName = attributes?.fileName
            track.length = attributes?.length
            track.location = attributes?.location
            track.createdAt = attributes?.createdAt
            track.screenImage = attributes?.screenImage
            track.isVideo = isVideo ?: false
            track.downloadUrl = ""
            track.isDownloaded = false
            track.downloadStatus = "none"
            track.downloadProgress = 0
            track.progress = attributes?.progress
            track.progressInSeconds = attributes?.progressInSeconds
            track.latestProgress = attributes?.latestProgress
            track.latestProgressInSeconds = attributes?.latestProgressInSeconds

            // Copied to a local so the null check carries into the `isTrackDownloaded` call as a
            // non-null Int.
            val trackId = id
            // Short-circuits, so the track cache is consulted only for a non-null id inside a
            // downloaded album.
            if (trackId != null && isAlbumDownloaded && CachedData.isTrackDownloaded(trackId)) {
                track.isDownloaded = true
                track.downloadStatus = "downloaded"
                track.downloadProgress = 100
            }

            return track
        }
    }

    inner class TrackAttributes {
        @SerializedName("album_id")
        @Expose
        val albumId: Int? = null
        @SerializedName("sequence")
        @Expose
        val sequence: Int? = null
        @SerializedName("title")
        @Expose
        val title: String? = null
        @SerializedName("description")
        @Expose
        val description: String? = null
        @SerializedName("file_name")
        @Expose
        val fileName: String? = null
        @SerializedName("length")
        @Expose
        val length: String? = null
        @SerializedName("location")
        @Expose
        val location: String? = null
        @SerializedName("created_at")
        @Expose
        val createdAt: String? = null
        @SerializedName("screen_image")
        @Expose
        val screenImage: String? = null
        /**
         * The two progress pairs, each with a seconds variant, are copied through unchanged by
         * `getTrack`.
         */
        @SerializedName("latest_progress")
        @Expose
        val latestProgress: Int? = null
        @SerializedName("progress")
        @Expose
        val progress: Int? = null
        @SerializedName("latest_progress_in_seconds")
        @Expose
        val latestProgressInSeconds: Int? = null
        @SerializedName("progress_in_seconds")
        @Expose
        val progressInSeconds: Int? = null
    }

    inner class FileAPI {
        @SerializedName("id")
        @Expose
        val id: Int? = null
        @SerializedName("attributes")
        @Expose
        val attributes: FileAttributes? = null

        /**
         * Builds a new `File` on every read; absent attributes leave type, title and url null.
         */
        val file: File
            get() {
                val file = File()
                file.id = id
                file.type = attributes?.type
                file.title = attributes?.title
                file.url = attributes?.url
                return file
            }
    }

    inner class FileAttributes {
        @SerializedName("type")
        @Expose
        val type: String? = null
        @SerializedName("title")
        @Expose
        val title: String? = null
        @SerializedName("url")
        @Expose
        val url: String? = null
    }

    /**
     * Wraps the top-level "data" array of a playlist list response.
     */
    inner class PlaylistListAPI {
        @SerializedName("data")
        @Expose
        val data: List<PlaylistAPI>? = null
    }

    inner class PlaylistAPI {
        @SerializedName("id")
        @Expose
        val id: Int? = null
        @SerializedName("attributes")
        @Expose
        val attributes: PlaylistAttributes? = null
        @SerializedName("relationships")
        @Expose
        val relationships: AlbumsListAPI? = null

        /**
         * Exposes the raw album resources, so callers can convert each one with `AlbumAPI.album`;
         * `playlist` itself keeps only their ids.
         */
        val albums: List<AlbumAPI>?
            get() = relationships?.albums

        /**
         * Keeps only album ids, in response order, skipping albums whose id is null. For example,
         * ids 3, null and 7 give [3, 7]. Missing relationships give an empty list.
         */
        val playlist: Playlist
            get() {
                val playlist = Playlist()
                playlist.id = id
                playlist.title = attributes?.title
                playlist.description = attributes?.description
                playlist.image = attributes?.image

                val albumIDs = mutableListOf<Int>()
                relationships?.albums?.forEach { album -> album.id?.let { albumIDs.add(it) } }
                playlist.albumIDs = albumIDs

                return playlist
            }
    }

    inner class PlaylistAttributes {
        @SerializedName("title")
        @Expose
        val title: String? = null
        @SerializedName("description")
        @Expose
        val description: String? = null
        @SerializedName("image")
        @Expose
        val image: String? = null
    }
}
