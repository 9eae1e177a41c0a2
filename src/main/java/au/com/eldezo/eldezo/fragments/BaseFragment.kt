/*
 * Provides the shared base for the app's fragments. It binds to the playback and download services
 * while the fragment is started, receives their callbacks, and handles album, track and file
 * clicks from the list adapters. A download request first passes a subscription or permission
 * check and gets a URL built for each track. It is then recorded as downloading in Realm inside
 * one transaction, and only after that handed to the download service. Service callbacks update
 * the in-memory models, the shared CachedData lists and Realm, and forward progress to
 * MainActivity; service references stay null until onServiceConnected runs, so calls through them
 * do nothing before binding or after disconnection.
 */
package au.com.eldezo.eldezo.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast

import androidx.fragment.app.Fragment

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.adapters.AlbumsAdapter
import au.com.eldezo.eldezo.adapters.FilesAdapter
import au.com.eldezo.eldezo.adapters.TracksAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.File
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.models.realm.RealmAlbum
import au.com.eldezo.eldezo.models.realm.RealmFile
import au.com.eldezo.eldezo.models.realm.RealmTrack
import au.com.eldezo.eldezo.service.DownloadService
import au.com.eldezo.eldezo.service.PlaybackService
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.PermissionValidator
import au.com.eldezo.eldezo.utils.PreferencesHelper

import io.realm.Realm

import java.util.ArrayList

open class BaseFragment : Fragment(),
    AlbumsAdapter.OnAlbumItemClickListener,
    TracksAdapter.OnTrackItemClickListener,
    FilesAdapter.FileClickListener,
    PlaybackService.PlaybackServiceListener,
    DownloadService.DownloadServiceListener {
    /**
     * Tag passed as the source name to every Crashlytics call in this class.
     */
    private val name = BaseFragment::class.java.simpleName
    /**
     * Set in onCreate from the hosting activity and null before that; open so subclasses can
     * override it.
     */
    protected open var parentActivity: MainActivity? = null
    /**
     * Filled by registerTrackChangeListener, which does no duplicate check, so adding the same
     * listener twice stores it twice.
     */
    var listeners = ArrayList<OnTrackChangeListener>()
    var fragmentTitle: String? = null
    @JvmField
    protected var playbackService: PlaybackService? = null
    @JvmField
    protected var tracksAdapter: TracksAdapter? = null
    @JvmField
    protected var filesAdapter: FilesAdapter? = null
    /**
     * Every download action in this class goes through this reference, and calls through it do
     * nothing while it is null.
     */
    protected var downloadService: DownloadService? = null
    private var playbackServiceConnection: ServiceConnection? = null
    private var downloadServiceConnection: ServiceConnection? = null
    /**
     * These flags turn true in onServiceConnected and false in onServiceDisconnected.
     */
    protected var playbackServiceBound = false
    protected var downloadServiceBound = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null activity stays null, but an activity that is not a MainActivity makes this cast
        // throw.
        parentActivity = activity as MainActivity?
        fragmentTitle = parentActivity?.getString(R.string.library)?.uppercase()
    }

    override fun onResume() {
        super.onResume()
        // Tells the activity that this fragment is in front, each time the fragment resumes.
        parentActivity?.onFragmentChange(this)
    }


    /**
     * Service Binding Code
     */
    override fun onStart() {
        super.onStart()
        // Both services are bound with BIND_AUTO_CREATE here and unbound in onStop, so the
        // bindings last only while the fragment is started.
        bindToPlaybackService()
        bindToDownloadService()
    }

    private fun bindToPlaybackService() {
        playbackServiceConnection = object : ServiceConnection {
            // Registers this fragment for playback callbacks as soon as the binder arrives; the
            // cast expects PlaybackService to return its own binder type.
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                //grab an instance service we've just bound to
                val binder = iBinder as PlaybackService.PlaybackServiceBinder
                playbackService = binder.service
                playbackService?.registerServiceListener(this@BaseFragment)
                playbackServiceBound = true
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                playbackServiceBound = false
                playbackService = null
            }
        }
        val playerIntent = Intent(parentActivity, PlaybackService::class.java)
        playbackServiceConnection?.let {
            // Binding is skipped when the fragment has no context.
            context?.bindService(playerIntent, it, Context.BIND_AUTO_CREATE)
        }
    }

    private fun bindToDownloadService() {
        downloadServiceConnection = object : ServiceConnection {
            // The download service gets this fragment as its listener, so the progress, completion
            // and failure callbacks below arrive here.
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                //grab an instance service we've just bound to
                val binder = iBinder as DownloadService.DownloadServiceBinder
                downloadService = binder.service
                downloadService?.registerServiceListener(this@BaseFragment)
                downloadServiceBound = true
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                downloadServiceBound = false
                downloadService = null
            }
        }
        val downloadIntent = Intent(parentActivity, DownloadService::class.java)
        downloadServiceConnection?.let {
            context?.bindService(downloadIntent, it, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Each connection made in onStart is unbound, whether or not onServiceConnected has arrived.
     */
    override fun onStop() {
        super.onStop()
        if (playbackServiceConnection != null) {
            // The listener is removed only when the service reference is set, while unbinding uses
            // the stored connection either way.
            playbackService?.unRegisterServiceListener(this)
            playbackServiceConnection?.let { context?.unbindService(it) }
        }
        if (downloadServiceConnection != null) {
            // The listeners are removed before unbinding, so the services stop calling back into
            // this fragment once it is stopped.
            downloadService?.unRegisterServiceListener(this)
            downloadServiceConnection?.let { context?.unbindService(it) }
        }
    }

    override fun onAlbumClick(album: Album?) {
        // Category albums open the category screen; every other album, including a null one, opens
        // the album screen with its id as text.
        if (album != null && album.isCategory) {
            parentActivity?.openCategory(album.id.toString())
        } else {
            parentActivity?.openAlbum(album?.id.toString())
        }
    }

    interface OnTrackChangeListener {
        fun onTrackChange(track: Track?)
    }

    fun registerTrackChangeListener(trackChangeListener: OnTrackChangeListener) {
        listeners.add(trackChangeListener)
    }

    override fun onTrackClick(track: Track?) {
        // The base class only resets the activity's playing id to -1 on a track click.
        parentActivity?.playingTrackID = -1
    }

    override fun onTrackDownloadClick(track: Track?, shouldDownload: Boolean) {
        Crashlytics.log("Track titled " + track?.title, name, "onTrackDownloadComplete")
        // Logging runs before this check, so a null track is logged with a null title and then
        // ignored.
        if (track == null) return
        if (shouldDownload) {
            // A download needs the stored active-subscription flag; without it the dialog is shown
            // and nothing is written.
            val hasActiveSubscription =
                PreferencesHelper().getBoolean("keyHasActiveSubscription")
            if (hasActiveSubscription) {
                if (track.isVideo) {
                    var quality =
                        PreferencesHelper().getString("keyVideoDownloadQuality")
                    // With no saved quality the default is 720 P, which
                    // constructVideoTrackDownloadUrl maps to the high variant.
                    if (quality == null) quality = "720 P"
                    track.downloadUrl = constructVideoTrackDownloadUrl(quality, track)
                } else {
                    track.downloadUrl = constructAudioTrackDownloadUrl(track)
                }
                startTrackDownload(track)
            } else {
                showNoSubscriptionDialog()
            }
        } else {
            // Turning a download off cancels it while it is in progress; otherwise the stored copy
            // is deleted and -1 is sent to the activity as the track's progress.
            if (track.downloadStatus == "downloading") {
                downloadService?.cancelTrackDownload(track)
            } else {
                downloadService?.deleteDownloadedTrack(track)
                // The id is narrowed to Int for the activity, and a null id skips the update.
                track.id?.toInt()
                    ?.let { parentActivity?.setTrackDownloadProgress(it, -1) }
            }
        }
    }

    /**
     * The audio URL puts the track's file name into a fixed pattern and has no quality choice.
     */
    private fun constructAudioTrackDownloadUrl(track: Track): String {
        return String.format("https://audio-files.example/high-%s.mp3", track.fileName)
    }

    /**
     * Builds a format pattern first and fills in the file name last. Only "480 P", compared
     * ignoring case, selects the low playlist; any other value, such as "720 P", keeps the high
     * one. For example, quality "480 p" with file name abc gives the low playlist path under abc.
     */
    private fun constructVideoTrackDownloadUrl(quality: String, track: Track): String {
        var downloadUrl = String.format(
            "%s%s", "https://video-cdn.example",
            "/%s/high.m3u8"
        )
        if (quality.equals("480 P", ignoreCase = true))
            downloadUrl = String.format(
                "%s%s", "https://video-cdn.example",
                "/%s/low.m3u8"
            )
        return String.format(
            downloadUrl,
            track.fileName
        )
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onTrackDeleted(track: Track?) {
        Crashlytics.log("Track titled " + track?.title, name, "onTrackDeleted")
        // The whole list is refreshed because the position of the deleted track is not passed in.
        tracksAdapter?.notifyDataSetChanged()
    }

    /**
     * Empty hook for subclasses; the base class sends track progress straight to the activity
     * instead.
     */
    open fun setTrackDownloadProgress(trackID: Int, trackProgress: Int) {
    }

    @SuppressLint("InflateParams")
    private fun showNoSubscriptionDialog() {
        // The dialog cannot be cancelled by back or outside taps, so only Close dismisses it.
        val builder = AlertDialog.Builder(parentActivity, R.style.ErrorDialogTheme)
        val dialogView = layoutInflater.inflate(R.layout.dialog_no_subscription, null)
        builder.setMessage(R.string.error_no_active_subscription_to_download)
            .setTitle(R.string.error_dialog_title)
            .setCancelable(false)
            .setNegativeButton(R.string.CLOSE) { dialog, _ -> }
        builder.create().show()
    }

    override fun onDownloadChecked(album: Album?, checked: Boolean) {
        if (album == null) return
        // Access is checked before anything else: only ACCESSIBLE goes on, NOT_ACCESSIBLE does
        // nothing, and the other two results show a login or subscribe prompt.
        val permissionsCheckerResult: PermissionValidator.PermissionsResult =
            PermissionValidator().canAccessAlbum(album)
        when (permissionsCheckerResult) {
            PermissionValidator.PermissionsResult.ACCESSIBLE -> {
                println("Accessible")
                Crashlytics.log("Album titled " + album.title, name, "onDownloadChecked")
                if (checked) {
                    val hasActiveSubscription = PreferencesHelper().getBoolean(
                        "keyHasActiveSubscription"
                    )
                    // Event access counts as an alternative to a subscription, but only when the
                    // stored API permissions include blueprint and the event flag is on.
                    val hasBlueprintAccess =
                        PreferencesHelper().getStringSet("keyApiPermissions")
                            .contains("blueprint") && PreferencesHelper().getBoolean(
                            "eventAccessEnabled"
                        )

                    if (hasActiveSubscription || hasBlueprintAccess) {
                        // Every track gets its URL before startAlbumDownload hands the album to
                        // the service, and the quality preference is read again for each video
                        // track.
                        if (album.isVideoAlbum) {
                            album.tracks?.forEach { track ->
                                var quality =
                                    PreferencesHelper().getString("keyVideoDownloadQuality")
                                if (quality == null) quality = "720 P"
                                track.downloadUrl = constructVideoTrackDownloadUrl(quality, track)
                            }
                        } else {
                            album.tracks?.forEach { track ->
                                track.downloadUrl = constructAudioTrackDownloadUrl(track)
                            }
                        }
                        startAlbumDownload(album)
                    } else {
                        showNoSubscriptionDialog()
                    }
                } else {
                    // Unchecking cancels an album in progress or deletes a finished one; either
                    // way -1 is then sent as the album's progress.
                    if (album.downloadStatus == "downloading") {
                        downloadService?.cancelDownload(album)
                    } else {
                        downloadService?.deleteDownloadedAlbum(album)
                    }
                    parentActivity?.setDownloadProgress(album, -1)
                }

            }
            PermissionValidator.PermissionsResult.NOT_ACCESSIBLE -> {
            }
            PermissionValidator.PermissionsResult.LOGIN_REQUIRED -> {
                parentActivity?.showLoginAlert()
                return
            }
            PermissionValidator.PermissionsResult.SUBSCRIPTION_REQUIRED -> {
                parentActivity?.showSubscribeAlert()
                return
            }
        }
    }

    /**
     * Empty hook for subclasses; album progress reaches the activity directly from
     * onDownloadProgressUpdate.
     */
    open fun setAlbumDownloadProgress(album: Album?, trackProgress: Int) {
    }

    private fun startAlbumDownload(album: Album) {
        //add to Realm
        Crashlytics.log("Album titled " + album.title, name, "startAlbumDownload")
        // All Realm writes happen in one transaction that is committed before the service is told
        // to start, so the downloading state is stored before downloadAlbum is called.
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // An existing row keeps its data apart from status and progress; fillInDataFrom runs only
        // on a newly created row.
        var realmAlbum = realm.where(RealmAlbum::class.java).equalTo("id", album.id).findFirst()
        if (realmAlbum == null) {
            realmAlbum = realm.createObject(RealmAlbum::class.java)
            realmAlbum.fillInDataFrom(album)
        }
        album.downloadStatus = "downloading"
        // Progress starts at 1 on both the model and the stored row, marking the download as
        // started.
        album.downloadProgress = 1
        realmAlbum?.download_status = "downloading"
        realmAlbum?.downloadProgress = 1
        realmAlbum?.let { realm.insertOrUpdate(it) }

        album.tracks?.forEach { track ->
            var realmTrack: RealmTrack? = realm.where(RealmTrack::class.java).equalTo("id", track.id).findFirst()
            if (realmTrack == null) {
                realmTrack = realm.createObject(RealmTrack::class.java)
                realmTrack.fillInDataFrom(track)
            }
            track.downloadStatus = "downloading"
            track.downloadProgress = 1

            realmTrack?.downloadStatus = "downloading"
            realmTrack?.downloadProgress = 1

            if (realmTrack != null) {
                realm.insertOrUpdate(realmTrack)
            }
        }
        album.files?.forEach { file ->
            var realmFile: RealmFile? = realm.where(RealmFile::class.java).equalTo("id", file.id).findFirst()
            if (realmFile == null) {
                val newRealmFile = realm.createObject(RealmFile::class.java)
                // A new file row is filled only when the album id is present; with a null id it is
                // left as created.
                album.id?.toInt()?.let { newRealmFile.fillInDataFromFile(file, it) }
                realmFile = newRealmFile
            }
            if (realmFile != null) {
                realm.insertOrUpdate(realmFile)
            }
        }

        realm.commitTransaction()
        realm.close()
        downloadService?.downloadAlbum(album)
        // After the hand-off the activity gets -1 as progress, the same value the cancel and
        // delete paths send.
        parentActivity?.setDownloadProgress(album, -1)
    }

    override fun onDownloadProgressUpdate(album: Album?, progress: Int) {
        // Only tracks whose status is not none count toward the album's progress.
        val tracksArray = ArrayList<Track>()
        if (album != null) {
            album.tracks?.forEach { track ->
                if (track.downloadStatus != "none") {
                    tracksArray.add(track)
                }
            }
        }
        // Each counted track is worth an equal integer share of 100. The reported value is the
        // current file's percentage scaled to one share, plus a full share for every downloaded
        // track. For 3 counted tracks the share is 33: progress 50 gives 1650/100 = 16, and one
        // downloaded track adds 33 for 49. With no counted tracks the share is 100, so the
        // reported value equals progress.
        val progressPerTrack = if (tracksArray.size != 0) 100 / tracksArray.size.toLong() else 100L
        var totalProgress = (progress * progressPerTrack / 100).toInt()
        for (track in tracksArray) {
            if (track.isDownloaded) {
                totalProgress += progressPerTrack.toInt()
            }
        }
        parentActivity?.setDownloadProgress(album, totalProgress)
    }

    override fun onAlbumDownloadComplete(album: Album?) {
        Crashlytics.log("Album titled " + album?.title, name, "onAlbumDownloadComplete")
        album?.downloadStatus = "downloaded"
        album?.downloadProgress = 100
        // The album is added to the cached downloaded list only once, judged by contains.
        if (!CachedData.downloadedAlbums.contains(album) && album != null) {
            CachedData.downloadedAlbums.add(album)
        }
        var index = -1
        //find index of album in newAlbums, if exists
        for (newAlbum in CachedData.newAlbums) {
            if (newAlbum.id == album?.id) {
                index = CachedData.newAlbums.indexOf(newAlbum)
                break
            }
        }
        if (index != -1) {
            CachedData.newAlbums[index].downloadStatus = "downloaded"
        }
        //update realm
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // The stored row is refreshed from the model only when it already exists; no row is
        // created here.
        val realmAlbum = realm.where(RealmAlbum::class.java).equalTo("id", album?.id).findFirst()
        if (album != null && realmAlbum != null) {
            realmAlbum.fillInDataFrom(album)
        }
        realm.commitTransaction()
        realm.close()
    }

    override fun onAlbumDownloadFail(album: Album?) {
        Crashlytics.log("Album titled " + album?.title, name, "onAlbumDownloadFail")
        Toast.makeText(
            parentActivity,
            R.string.error_download_failed,
            Toast.LENGTH_SHORT
        ).show()
        if (album != null) {
            // After a failure the partial download is deleted through the service.
            downloadService?.deleteDownloadedAlbum(album)
        }
    }

    override fun onAlbumDeleted(album: Album?) {
        Crashlytics.log("Album titled " + album?.title, name, "onAlbumDeleted")
        parentActivity?.onAlbumDeleted(album)
    }

    override fun onVideoTrackDownloadComplete(videoTrack: Track?) {
        Crashlytics.log("Track titled " + videoTrack?.title, name, "onVideoTrackDownloadComplete")
        // Passes the finished video to the track adapter; skipped when the track or the adapter is
        // null.
        videoTrack?.let { tracksAdapter?.setVideoTrackDownloaded(it) }
    }

    override fun onVideoTrackProgressUpdate(trackID: Int, progress: Int) {
        // Video progress goes straight to the activity, unlike album progress, which is first
        // combined across tracks.
        parentActivity?.setTrackDownloadProgress(trackID, progress)
    }

    override fun onTrackDownloadFail(track: Track?) {
        Crashlytics.log("Track titled " + track?.title, name, "onTrackDownloadFail")
        Toast.makeText(
            parentActivity,
            R.string.error_download_failed,
            Toast.LENGTH_SHORT
        ).show()
        if (track != null) {
            downloadService?.deleteDownloadedTrack(track)
        }
    }

    override fun onFileDownloadClick(file: File?) {
        // Opens the file's URL in whatever app the system picks for viewing it.
        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse(file?.url)
        ))
    }

    override fun onFileShareClick(file: File?) {
        // Shares the URL as plain text through the system chooser, not the file contents.
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, file?.url)
        sendIntent.type = "text/plain"
        startActivity(Intent.createChooser(sendIntent, null))
    }

    override fun onPreviousClick() {
    }

    override fun onCurrentTrackChanged(track: Track?) {
        // The id goes through Int before Long, so the value stored in playingTrackID is the Int
        // conversion of the id.
        track?.id?.toInt()
            ?.toLong()?.let { parentActivity?.playingTrackID = it }
    }

    override fun onPlaybackStateChanged(state: PlaybackService.PlaybackState?) {
        // nothing to do in this base class
    }

    override fun onCompletion() {
        // nothing to do in this base class
    }

    override fun onNextClick() {
    }

    override fun onMusicServiceException(ex: Exception?) {
        // The error is recorded before its message is shown to the user.
        Crashlytics.recordError(ex, name, "onMusicServiceException")
        Toast.makeText(parentActivity, ex?.message, Toast.LENGTH_SHORT).show()
    }

    private fun startTrackDownload(track: Track) {
        Crashlytics.log("Track titled " + track.title, name, "startTrackDownload")
        // Follows the same pattern as startAlbumDownload for one track: rows are written and
        // committed before downloadTrack is called.
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        var realmTrack = realm.where(RealmTrack::class.java).equalTo("id", track.id).findFirst()
        if (realmTrack == null) {
            realmTrack = realm.createObject(RealmTrack::class.java)
            realmTrack.fillInDataFrom(track)
        }
        track.downloadStatus = "downloading"
        track.downloadProgress = 1
        realmTrack?.downloadStatus = "downloading"
        realmTrack?.downloadProgress = 1
        if (realmTrack != null) {
            realm.insertOrUpdate(realmTrack)
        }
        // The track's album row is created when missing and marked downloading, so the album shows
        // as in progress, only when the track's album is known.
        var realmAlbum = realm.where(RealmAlbum::class.java).equalTo("id", track.album?.id).findFirst()
        if (realmAlbum == null && track.album != null) {
            realmAlbum = realm.createObject(RealmAlbum::class.java)
            track.album?.let { realmAlbum.fillInDataFrom(it) }
        }
        // The in-memory album is marked downloading too, but its progress is left unchanged.
        track.album?.downloadStatus = "downloading"
        realmAlbum?.download_status = "downloading"
        if (realmAlbum != null) {
            realm.insertOrUpdate(realmAlbum)
        }
        realm.commitTransaction()
        realm.close()
        downloadService?.downloadTrack(track)
        // After the hand-off the activity gets -1 for the track, matching the album path.
        track.id?.toInt()
            ?.let { parentActivity?.setTrackDownloadProgress(it, -1) }
    }
}
