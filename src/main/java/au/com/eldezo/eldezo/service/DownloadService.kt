/*
 * Keeps a queue of tracks and downloads them one at a time, video tracks through HLSDownloader and
 * audio tracks through an AudioDownloader task, for clients that bind and call it directly.
 * Clients enqueue with downloadTrack or downloadAlbum. startDownload picks the oldest queued
 * track, takes a timed wake lock and records the current album and track IDs in preferences, which
 * the cancel methods compare against. The downloader callbacks clear the shared isDownloading
 * flag, store the result in Realm, recompute the album's status and notify registered listeners.
 * The delete and update methods keep Realm, CachedData and the in-memory models in step.
 */
package au.com.eldezo.eldezo.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.models.realm.RealmAlbum
import au.com.eldezo.eldezo.models.realm.RealmFile
import au.com.eldezo.eldezo.models.realm.RealmTrack
import au.com.eldezo.eldezo.utils.AudioDownloader
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.HLSDownloader
import au.com.eldezo.eldezo.utils.PreferencesHelper
import au.com.eldezo.eldezo.utils.Utils
import io.realm.Realm
import java.io.File

class DownloadService : Service(), AudioDownloader.DownloadListener {
    /**
     * Tag passed to every Crashlytics.log call in this class.
     */
    private val name = DownloadService::class.java.simpleName

    /**
     * Every callback is invoked on each registered listener in turn, in registration order.
     */
    interface DownloadServiceListener {
        fun onAlbumDownloadComplete( album: Album?)
        fun onAlbumDownloadFail( album: Album?)
        fun onDownloadProgressUpdate(album: Album?, progress: Int)
        fun onTrackDownloadFail(track: Track?)
        fun onVideoTrackDownloadComplete(videoTrack: Track?)
        fun onVideoTrackProgressUpdate(trackID: Int, progress: Int)
        fun onTrackDeleted(track: Track?)
        fun onAlbumDeleted(album: Album?)
    }

    /**
     * Lets a client in the same process reach the service object itself, which is how callers get
     * at its public methods.
     */
    inner class DownloadServiceBinder : Binder() {
        val service: DownloadService
            get() = this@DownloadService
    }

    private val binder: IBinder = DownloadServiceBinder()

    /** The ArrayList of Track objects that are waiting to be downloaded . */
    private val pendingDownloads = ArrayList<Track>()

    /**
     * Only the downloaders from the latest startDownload call are kept, and the cancel methods and
     * onNetworkDisconnect act on these references.
     */
    private var audioDownloader: AudioDownloader? = null
    private var hlsDownloader: HLSDownloader? = null

    private val listeners = ArrayList<DownloadServiceListener>()

    /**
     * Replaced with a fresh lock each time startDownload gets past its checks. It is released on
     * completion, on failure and on album cancel.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // restart delivers a null intent.
        return Service.START_STICKY
    }

    /**
     * Before handing out the binder, re-queues tracks of albums that Realm still marks as
     * downloading and tries to start the next one.
     */
    override fun onBind(intent: Intent): IBinder {
        updatePendingDownloads()

        startDownload()

        return binder
    }

    /**
     * Listeners are not deduplicated: registering one twice delivers each callback twice, and
     * unRegisterServiceListener removes one occurrence.
     */
    fun registerServiceListener(listener: DownloadServiceListener) {
        listeners.add(listener)
    }

    fun unRegisterServiceListener(listener: DownloadServiceListener) {
        listeners.remove(listener)
    }

    /** Start downloading the next pending track, unless a download is already running. */
    fun startDownload() {
        Crashlytics.log(name, "startDownload")

        // if not downloading then download!
        if (!isDownloading && pendingDownloads.size != 0) {

            // Any stored value under this key restricts downloads to Wi-Fi. Returning here leaves
            // isDownloading false, so a later call can start the same track.
            if (PreferencesHelper().getString("keyDownloadOverWifi") != null) {
                if (!Utils.isWifiConnected(this)) {
                    return
                }
            }

            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, DownloadService::class.java.name)
            // The timeout is in milliseconds, so this lock lapses by itself after ten minutes.
            wakeLock?.acquire(600 * 1000L)

            // Get the first in line from the ArrayList and download it!
            val track = pendingDownloads[pendingDownloads.size - 1]

            // Tracks are added at index 0 and taken from the end, so the queue is first in, first
            // out: queuing A then B gives [B, A], and A downloads first. The track stays in the
            // list until a callback or cancel removes it.
            track.let {
                if(it.isVideo) {
                    hlsDownloader = HLSDownloader(it, this, applicationContext)
                    hlsDownloader?.download()
                }else {
                    audioDownloader = AudioDownloader(this, applicationContext)
                    audioDownloader?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, it)
                }

                isDownloading = true

                // Null IDs are stored as -1, which the cancel methods' greater-than-zero checks
                // treat as no current download.
                PreferencesHelper().putLong("keyCurrentDownloadingAlbum", it.albumId?.toLong() ?: -1)
                PreferencesHelper().putLong("keyCurrentDownloadingTrack", it.id?.toLong() ?: -1)
            }
        }
    }

    fun cancelTrackDownload(track: Track) {
        Crashlytics.log("Track titled " + track.title, name, "cancelTrackDownload")

        // Removal and deletion happen whether or not this track is the one in progress.
        pendingDownloads.remove(track)
        deleteDownloadedTrack(track)

        val currentDownloadingTrack = PreferencesHelper().getLong("keyCurrentDownloadingTrack")
        // Only the HLS downloader is cancelled here, and only when the stored current track ID
        // matches. Otherwise the running download continues.
        if(hlsDownloader != null && currentDownloadingTrack > 0) {
            if(track.id != null && currentDownloadingTrack == track.id!!.toLong()) {
                hlsDownloader?.cancel()
                isDownloading = false

                startDownload()
            }
        }
    }

    fun cancelDownload(album: Album) {
        Crashlytics.log("Album titled " + album.title, name, "cancelDownload")

        // The lock is released before the album type is checked, so it is let go for video albums
        // too.
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }

        // Video albums are cancelled track by track, each call deleting that track's stored copy.
        // The album row is left to the per-track status updates.
        if(album.isVideoAlbum) {
            album.tracks?.forEach {
                cancelTrackDownload(it)
            }
            return
        }

        album.tracks?.forEach {
            pendingDownloads.remove(it)
        }

        deleteDownloadedAlbum(album)

        val currentDownloadingAlbum = PreferencesHelper().getLong("keyCurrentDownloadingAlbum")
        if(audioDownloader != null && currentDownloadingAlbum > 0) {
            if(album.id != null && currentDownloadingAlbum == album.id!!.toLong()) {
                // AsyncTask.cancel(false) does not interrupt the worker thread; it only marks the
                // task as cancelled.
                audioDownloader?.cancel(false)
                isDownloading = false

                startDownload()
            }
        }
    }

    override fun onTrackDownloadFail(track: Track?) {
        Crashlytics.log("Track titled " + track?.title, name, "onTrackDownloadFail")

        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }

        // No next download is started here, so the queue waits until startDownload is called
        // again.
        isDownloading = false
        pendingDownloads.remove(track)

        // Each listener receives both the track failure and an album failure for the track's
        // album.
        track?.let {
            it.album?.let { album -> updateAlbumDownloadStatus(album) }
            for(listener in listeners) {
                listener.onTrackDownloadFail(it)
                listener.onAlbumDownloadFail(track.album)
            }
        }
    }

    override fun onTrackDownloadComplete(downloadedTrack: Track?) {
        Crashlytics.log("Track titled " + downloadedTrack?.title, name, "onTrackDownloadComplete")
        if(downloadedTrack == null) return

        wakeLock?.let {
            if (it.isHeld) {
                it.release()
            }
        }

        isDownloading = false
        // The in-memory track is marked finished before the album status is recomputed, so that
        // check counts it as downloaded.
        pendingDownloads.remove(downloadedTrack)
        downloadedTrack.isDownloaded = true
        downloadedTrack.downloadStatus = "downloaded"
        downloadedTrack.downloadProgress = 100

        val album = downloadedTrack.album

        var realmTrack: RealmTrack?

        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // A null ID queries for -1, which finds no row and leads to a new RealmTrack being created
        // below.
        realmTrack = realm.where(RealmTrack::class.java).equalTo("id", downloadedTrack.id?.toLong() ?: -1L).findFirst()

        // The next download starts while this transaction is still open. isDownloading was already
        // cleared above, so the call can proceed.
        startDownload()

        if(realmTrack == null) {
            // A missing row is created and filled from the model before the downloaded fields are
            // set on it.
            realmTrack = realm.createObject(RealmTrack::class.java)
            realmTrack.fillInDataFrom(downloadedTrack)
            realmTrack?.let { realm.insert(it) }
        }

        if(realmTrack != null) {
            realmTrack.isDownloaded = true
            realmTrack.downloadStatus = "downloaded"
            realmTrack.downloadProgress = 100
        }
        realm.commitTransaction()
        realm.close()

        // This runs after the commit because updateAlbumDownloadStatus opens its own Realm
        // transaction on the same thread.
        album?.let { updateAlbumDownloadStatus(it) }

        if(downloadedTrack.isVideo) {
            listeners.forEach{
                // For video completions, listeners get a track read back from the stored Realm
                // copy.
                it.onVideoTrackDownloadComplete(realmTrack?.getTrack(true))
            }
        }

        // The album callback fires only when no track is still downloading. With a null album the
        // check passes, and listeners receive onAlbumDownloadComplete(null).
        if (album?.downloadStatus == "downloading") return

        for (listener in listeners) {
            listener.onAlbumDownloadComplete(album)
        }
    }

    override fun onDownloadProgressUpdate(track: Track?, progress: Int) {
        for (listener in listeners) {
            listener.onDownloadProgressUpdate(track?.album, progress)
            if(track?.isVideo == true) {
                // A null track ID is forwarded as -1.
                listener.onVideoTrackProgressUpdate(track.id ?: -1, progress)
            }
        }
    }

    /**
     * Returns false when no ID is given or the updated album is null, deleting any stored download
     * in the null case. Otherwise it refreshes the stored album and its tracks and returns true.
     */
    fun checkDownloadedAndUpdate(updatedAlbum: Album?, albumID: Int?): Boolean {
        Crashlytics.log("Album titled " + updatedAlbum?.title, name, "checkDownloadAndUpdate")
        if (albumID == null) return false

        val foundDownloadedAlbum = CachedData.getDownloadedAlbumWithID(albumID)
        if(updatedAlbum == null) {
            foundDownloadedAlbum?.let { deleteDownloadedAlbum(it) }
            return false
        }

        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // The stored album is looked up by updatedAlbum.id, while the cached one comes from
        // albumID.
        val album = realm
            .where(RealmAlbum::class.java)
            .equalTo("id", updatedAlbum.id)
            .findFirst()

        album?.let {
            it.fillInDataFrom(updatedAlbum)
            realm.insertOrUpdate(it)
        }

        // This walks the cached downloaded tracks, not the updated ones, so tracks new to the
        // updated album are not added here.
        foundDownloadedAlbum?.tracks?.forEach { track ->
            val trackID = track.id
            if (trackID == null) {
                return@forEach
            }

            // Downloaded tracks missing from the updated album are deleted. The delete runs its own
            // transaction, so this one is committed around it.
            val foundTrack = updatedAlbum.getTrackWithID(trackID)
            if (foundTrack == null) {
                realm.commitTransaction()
                deleteDownloadedTrack(track)
                realm.beginTransaction()
                return@forEach
            }

            var deleted = false
            if(track.isVideo) {
                // For a fileName of x, the playlist is expected at filesDir/x/x.m3u8. If that file
                // is gone, the track is treated as not downloaded and removed.
                val file = File(applicationContext.filesDir, "${track.fileName}/${track.fileName}.m3u8")
                if(!file.exists()) {
                    realm.commitTransaction()
                    deleteDownloadedTrack(track)
                    realm.beginTransaction()
                    deleted = true
                }
            }

            if (deleted) return@forEach

            val realmTrack = realm
                .where(RealmTrack::class.java)
                .equalTo("id", trackID)
                .findFirst()

            // Tracks that remain are refreshed from the updated album's version of them.
            realmTrack?.let {
                it.fillInDataFrom(foundTrack)
                realm.insertOrUpdate(it)
            }
        }

        realm.commitTransaction()
        realm.close()

        CachedData.updateDownloadedAlbum(updatedAlbum)
        // The ID is recorded as verified only after the reconciliation has been committed.
        updatedAlbum.id?.let { CachedData.verifiedDownloadedAlbumIDs.add(it) }

        return true
    }

    /**
     * Deleting a track can cascade: the album status recomputation removes the album from Realm
     * and the caches when no other track is downloaded or downloading.
     */
    fun deleteDownloadedTrack( track: Track) {
        Crashlytics.log("Track titled " + track.title, name, "deleteDownloadedTrack")

        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        val realmTrack = realm.where(RealmTrack::class.java).equalTo("id", track.id).findFirst()

        realmTrack?.deleteFromRealm()

        realm.commitTransaction()
        realm.close()

        // The model is reset only after the Realm row is gone, so updateAlbumDownloadStatus no
        // longer counts this track.
        track.isDownloaded = false
        track.downloadProgress = 0
        track.downloadStatus = "none"
        track.album?.let { updateAlbumDownloadStatus(it) }

        for (listener in listeners) {
            listener.onTrackDeleted(track)
        }
    }

    fun deleteDownloadedAlbum(album: Album) {
        Crashlytics.log("Album titled " + album.title, name, "deleteDownloadedAlbum")

        // Each track deletion recomputes the album status, so listeners may already have received
        // onAlbumDeleted before the notification at the end of this method.
        album.tracks?.forEach {
            deleteDownloadedTrack(it)
        }

        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()

        val realmAlbum = realm.where(RealmAlbum::class.java).equalTo("id", album.id).findFirst()
        realmAlbum?.deleteFromRealm()

        // Files attached to the album have their own Realm rows, deleted by ID in the same
        // transaction.
        album.files?.forEach {
            realm.where(RealmFile::class.java).equalTo("id", it.id).findFirst()?.deleteFromRealm()
        }

        realm.commitTransaction()
        realm.close()

        CachedData.downloadedAlbums.remove(album)

        // When offline, the album is also dropped from the general album cache.
        if(!Utils.isInternetConnected(this)) {
            CachedData.albums.remove(album)
        }

        album.downloadStatus = "none"
        album.downloadProgress = 0

        for (listener in listeners) {
            listener.onAlbumDeleted(album)
        }
    }

    fun downloadTrack(track: Track ) {
        Crashlytics.log("Track titled " + track.title, name, "downloadTrack")

        // Tracks already queued or already downloaded are skipped; contains compares using Track's
        // equality.
        if (!pendingDownloads.contains(track) && !track.isDownloaded) {
            pendingDownloads.add(0, track)
        }

        startDownload()
    }

    fun downloadAlbum(album: Album) {
        Crashlytics.log("Album titled " + album.title, name, "downloadAlbum")

        addAlbumTracksToQueue(album)

        startDownload()
    }

    private fun addAlbumTracksToQueue(album: Album) {
        Crashlytics.log("Album titled " + album.title, name, "addAlbumTracksToQueue")

        album.tracks?.forEach {
            if (!pendingDownloads.contains(it) && !it.isDownloaded) {
                pendingDownloads.add(0, it)
            }
        }
    }

    /**
     * Derives the album status from its tracks: any downloading track wins, otherwise any
     * downloaded track makes it downloaded at 100, otherwise none at 0. For track statuses
     * [downloaded, none] the album becomes downloaded. While downloading, progress is left
     * unchanged.
     */
    private fun updateAlbumDownloadStatus(album: Album) {
        Crashlytics.log("Album titled " + album.title, name, "updateAlbumDownloadStatus")

        var downloading = false
        var downloadComplete = false

        album.tracks?.forEach {
            if (it.downloadStatus == "downloading") downloading = true
            else if (it.downloadStatus == "downloaded") downloadComplete = true
        }

        if(downloading) {
            album.downloadStatus = "downloading"
        }else if(downloadComplete) {
            album.downloadProgress = 100
            album.downloadStatus = "downloaded"
        }else {
            album.downloadProgress = 0
            album.downloadStatus = "none"
        }

        // A status other than none is upserted into Realm. A status of none removes the album and
        // every RealmTrack with its album_id from Realm and from the caches.
        if (album.downloadStatus != "none") {
            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            var realmAlbum = realm
                .where(RealmAlbum::class.java)
                .equalTo("id", album.id)
                .findFirst()

            if (realmAlbum == null) {
                realmAlbum = realm.createObject(RealmAlbum::class.java)
            }

            if(realmAlbum != null) {
                realmAlbum.fillInDataFrom(album)
            }

            realmAlbum?.let {
                realm.insertOrUpdate(it)
            }
            realm.commitTransaction()
            realm.close()
        }else{
            CachedData.downloadedAlbums.remove( album )
            // When offline, the album and its tracks also leave the general caches.
            if(!Utils.isInternetConnected(this)) {
                Crashlytics.log("trying to remove an album from cached data", name, "updateAlbumDownloadStatus")
                CachedData.albums.remove(album)

                album.tracks?.let { CachedData.allTracks.removeAll(it) }
            }

            val realm = Realm.getDefaultInstance()
            realm.beginTransaction()
            val realmAlbum = realm.where(RealmAlbum::class.java).equalTo("id", album.id).findFirst()
            val realmTracks = realm.where(RealmTrack::class.java).equalTo("album_id", album.id).findAll()

            realmAlbum?.deleteFromRealm()
            realmTracks?.deleteAllFromRealm()

            realm.commitTransaction()
            realm.close()

            for (listener in listeners) {
                listener.onAlbumDeleted(album)
            }
        }
    }

    /**
     * Refills the queue from albums whose stored status is downloading. addAlbumTracksToQueue
     * skips tracks that are already queued or downloaded.
     */
    private fun updatePendingDownloads() {
        val realm = Realm.getDefaultInstance()
        val realmAlbums = realm
            .where(RealmAlbum::class.java)
            .equalTo("download_status", "downloading")
            .findAll()

        // The results are copied into an ArrayList before iterating, and the realm is closed only
        // after the loop.
        ArrayList (realmAlbums).forEach { addAlbumTracksToQueue( it.album) }
        realm.close()
    }

    /**
     * Called by the receiver when connectivity is lost. Only the audio task is cancelled, and its
     * track stays queued so a later startDownload can pick it up again.
     */
    fun onNetworkDisconnect() {
        Crashlytics.log(name, "onNetworkDisconnect")

        isDownloading = false
        audioDownloader?.cancel(false)
    }

    /**
     * Kept in the companion object, so the flag is shared by every instance and outlasts any
     * single service instance within the process.
     */
    companion object {
        /** This flag indicates whether we're downloading. */
        private var isDownloading = false
    }
}
