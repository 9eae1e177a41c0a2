/*
 * Groups the Gson-mapped shapes of search results. Each of the two wrappers reads a JSON hits
 * array, one as albums and one as tracks. Gson fills the fields by reflection, and their private
 * setters let outside code only read them. Derived values such as album, isVideo and isCategory
 * are worked out on every read and never stored.
 */
package au.com.eldezo.eldezo.models

import au.com.eldezo.eldezo.apis.CachedData

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AlgoliaFormats {

    inner class AlgoliaWrapper {
        @SerializedName("hits")
        @Expose
        var hits: List<AlgoliaAlbum>? = null
            private set
    }

    inner class AlgoliaTracksWrapper {
        @SerializedName("hits")
        @Expose
        var hits: List<AlgoliaTrack>? = null
            private set
    }

    inner class AlgoliaTrack {
        @SerializedName("id")
        @Expose
        var id: Int? = null
            private set

        @SerializedName("album_id")
        @Expose
        var albumId: Int? = null
            private set

        @SerializedName("title")
        @Expose
        var title: String? = null
            private set

        @SerializedName("type")
        @Expose
        private var type: String? = null

        @SerializedName("file_name")
        @Expose
        var fileName: String? = null
            private set

        @SerializedName("length")
        @Expose
        var length: String? = null
            private set


        /**
         * Looked up in CachedData on every read, so it reflects whatever the cache holds at call
         * time.
         */
        val album: Album?
            get() = CachedData.getAlbumWithID(albumId)

        /**
         * Exact, case-sensitive match; a null or any other type gives false.
         */
        val isVideo: Boolean
            get() = type == "video"
    }

    inner class AlgoliaAlbum {

        @SerializedName("id")
        @Expose
        var id: Int? = null
            private set

        @SerializedName("title")
        @Expose
        var title: String? = null
            private set

        @SerializedName("description")
        @Expose
        var description: String? = null
            private set

        @SerializedName("is_audio")
        @Expose
        var isAudio: Boolean? = null
            private set

        @SerializedName("image")
        @Expose
        var image: String? = null
            private set

        var downloadStatus = "none"
        var downloadProgress: Int? = null

        @SerializedName("is_category")
        @Expose
        private var isCategoryRaw: Int? = null

        @SerializedName("type")
        @Expose
        var type: String? = null
            private set

        @SerializedName("permission_levels")
        @Expose
        var permissions: List<String>? = null
            private set

        /**
         * Only a raw value of 1 counts; null, 0 or any other number gives false.
         */
        val isCategory: Boolean
            get() = this.isCategoryRaw == 1

        /**
         * Removes every backslash in place, so It\'s becomes It's; null fields stay null.
         */
        fun cleanUpStrings() {
            this.title = this.title?.replace("\\", "")
            this.description = this.description?.replace("\\", "")
        }
    }
}
