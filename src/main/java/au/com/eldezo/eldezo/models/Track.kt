/*
 * Models one track, filled by Gson from JSON or rebuilt from a downloaded RealmTrack. The Realm
 * constructor copies the stored fields, reformats created_at and marks the track as downloaded.
 * Tracks from JSON keep the download defaults and isVideo false unless later code sets them. The
 * album getter resolves albumId through CachedData on each read.
 */
package au.com.eldezo.eldezo.models

import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.realm.RealmTrack

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Locale

class Track {

    constructor()

    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("album_id")
    @Expose
    var albumId: Int? = null

    @SerializedName("sequence")
    @Expose
    var sequence: Int? = null

    @SerializedName("title")
    @Expose
    var title: String? = null

    @SerializedName("description")
    @Expose
    var description: String? = null

    @SerializedName("file_name")
    @Expose
    var fileName: String? = null

    @SerializedName("length")
    @Expose
    var length: String? = null

    @SerializedName("location")
    @Expose
    var location: String? = null

    @SerializedName("created_at")
    @Expose
    var createdAt: String? = null

    @SerializedName("screen_image")
    @Expose
    var screenImage: String? = null

    /**
     * Has no Gson annotation, so only the Realm constructor or later code sets it.
     */
    var isVideo: Boolean = false

    var downloadUrl: String? = null // from realm
    var isPlaying: Boolean = false

    /**
     * Two pairs of progress values, each given in raw form and in seconds; any key missing from
     * the JSON leaves its field null.
     */
    @SerializedName("progress")
    @Expose
    var progress: Int? = null

    @SerializedName("progress_in_seconds")
    @Expose
    var progressInSeconds: Int? = null

    @SerializedName("latest_progress")
    @Expose
    var latestProgress: Int? = null

    @SerializedName("latest_progress_in_seconds")
    @Expose
    var latestProgressInSeconds: Int? = null

    constructor(realmTrack: RealmTrack, isVideo: Boolean) {

        this.id = realmTrack.id.toInt()
        this.albumId = realmTrack.album_id.toInt()
        this.sequence = realmTrack.sequence?.let { Integer.valueOf(it) }
        this.title = realmTrack.title
        this.description = realmTrack.description
        this.fileName = realmTrack.file_name
        this.length = realmTrack.length
        this.location = realmTrack.location
        // Written in the form RealmTrack.fillInDataFrom parses; a null created_at stays null.
        this.createdAt = realmTrack.created_at?.let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(it) }
        this.screenImage = realmTrack.screenImage
        this.isVideo = isVideo
        this.downloadUrl = realmTrack.downloadUrl
        this.isPlaying = realmTrack.isPlaying
        this.progress = realmTrack.progress
        this.progressInSeconds = realmTrack.progressInSeconds
        this.latestProgress = realmTrack.latestProgress
        this.latestProgressInSeconds = realmTrack.latestProgressInSeconds

        // The property initializers below run before this body, so these values override the
        // false, null and 0 defaults. A track built from Realm therefore always counts as
        // downloaded, with progress 1.
        isDownloaded = true
        downloadStatus = "downloaded"
        downloadProgress = 1
    }

    var isDownloaded: Boolean = false
    var downloadStatus: String? = null
    var downloadProgress: Int = 0

    /**
     * Computed on each read from CachedData; a null albumId is passed through unchanged.
     */
    val album: Album?
        get() = CachedData.getAlbumWithID(albumId)

}
