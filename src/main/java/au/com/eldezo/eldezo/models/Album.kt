/*
 * Holds one album or category for the app. The `APIFormats` converters fill it, and Gson keys let
 * it be serialized back. The category flag and download fields carry no annotations. The helpers
 * are derived read-only views over the stored fields.
 */
package au.com.eldezo.eldezo.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Album {

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("mobile_image")
    @Expose
    var mobileImage: String? = null

    @SerializedName("icon")
    @Expose
    var icon: String? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    var isCategory = false

    @SerializedName("parent_category_id")
    @Expose
    var parentCategoryID: Int? = null

    @SerializedName("published_at")
    @Expose
    var publishedAt: String? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String? = null

    @SerializedName("released")
    @Expose
    var released: String? = null

    /**
     * Stored as a String; `AlbumAPI.album` turns a missing category into "0".
     */
    @SerializedName("category_id")
    @Expose
    var categoryId: String? = null

    @SerializedName("permission_levels")
    @Expose
    var permissions: List<String>? = null

    @SerializedName("tracks")
    @Expose
    var tracks: List<Track>? = null

    @SerializedName("files")
    @Expose
    var files: List<File>? = null

    /**
     * Set to 100 or 0 together with a `downloadStatus` of "downloaded" or "none" by
     * `AlbumAPI.album`.
     */
    var downloadProgress = 0
    var downloadStatus = "none"

    /**
     * Linear search. It returns the first match, or null when `tracks` is null or holds no such
     * id.
     */
    fun getTrackWithID(trackID: Int): Track? = tracks?.find { it.id == trackID }

    /**
     * An exact, case-sensitive match, the same test `AlbumAPI.album` uses for each track's video
     * flag; a null type gives false.
     */
    val isVideoAlbum: Boolean
        get() = type == "video"

    /**
     * False when `files` is null or empty.
     */
    val hasFiles: Boolean
        get() = !files.isNullOrEmpty()
}
