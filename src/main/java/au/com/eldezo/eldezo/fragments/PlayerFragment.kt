/*
 * Drives a sliding player panel that shows the playing album's tracks, downloadable files and
 * download state, and moves one JPPlayer view between the expanded panel's container and a narrow
 * slot in the collapsed bar. Playback changes arrive through onTrackChange, which sets
 * currentAlbum, currentAlbumTracks and currentTrackPosition; next, previous and completion then
 * step through that list and ask playbackService to play. openAlbum lets the user browse another
 * album through albumForView without changing playback, and fully collapsing the panel clears
 * albumForView and restores the playing album's list. Download callbacks are matched against
 * albumForView first, else against the playing album. onCreateView must run before anything else,
 * since contentView and jpPlayer are lateinit and every other method touches them.
 */
package au.com.eldezo.eldezo.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.adapters.FilesAdapter
import au.com.eldezo.eldezo.adapters.TracksAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.File
import au.com.eldezo.eldezo.models.GlobalData
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.service.PlaybackService
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.JPPlayer
import au.com.eldezo.eldezo.utils.PermissionValidator
import au.com.eldezo.eldezo.utils.Utils

import com.google.firebase.analytics.FirebaseAnalytics
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import io.realm.internal.SyncObjectServerFacade

import kotlinx.android.synthetic.main.fragment_player.view.*

class PlayerFragment : BaseFragment(), SlidingUpPanelLayout.PanelSlideListener, BaseFragment.OnTrackChangeListener, View.OnClickListener, MainActivity.PermissionListener, JPPlayer.OnFullScreenListener, JPPlayer.OnPlayPauseClickListener {
    private val name = "PlayerFragment"
    private lateinit var contentView: View
    var activity: Activity? = null
    private var currentAlbum: Album? = null
    // Value handed to onDownloadChecked once write permission is granted; the "none" download
    // listener sets it true, and the default listener set at the start of checkDownloadStatus sets
    // it false.
    private var checked = false
    // Album opened for browsing by openAlbum; while non-null, album image taps, the fake play
    // button and download callbacks act on it instead of the playing album.
    private var albumForView: Album? = null
    // Index of the playing track in currentAlbumTracks; it can pass the last index after
    // playNextTrack reaches the end.
    private var currentTrackPosition = 0
    private var currentAlbumTracks: ArrayList<Track>? = null
    // True while jpPlayer sits in playerContainerFrameLayout, false while it is in
    // closedPlayerContainerFrameLayout; the move methods and onPanelSlide read it to avoid
    // redundant moves.
    private var isPlayerBottom = true
    private lateinit var jpPlayer: JPPlayer

    // Id of currentAlbum as a Long, or 0 when it has none; download callbacks compare against it
    // when albumForView is null.
    private var albumID = 0L

    private var isPanelExpanded = false

    // Set to the upperHalf view in onCreateView.
    lateinit var draggableView: View

    // Resets the download button, label and progress views from album's downloadStatus; a null
    // album or a status other than the three handled ones keeps only the default listener and
    // hides the percentage text.
    private fun checkDownloadStatus(album: Album?) {
        val downloadStatus = album?.downloadStatus
        contentView.playerDownloadProgressTextView.visibility = View.INVISIBLE
        // Default listener, kept for "downloading" and "downloaded", so that a tap there requests
        // permission with checked = false; only "none" replaces it with one that passes true.
        contentView.playerDownloadButton.setOnClickListener {
            checked = false
            parentActivity?.checkWritePermission(this)
        }
        when (downloadStatus) {
            "none" -> {
                contentView.playerDownloadButton.setOnClickListener {
                    checked = true
                    parentActivity?.checkWritePermission(this)
                }
                contentView.playerDownloadProgressBar.visibility = View.GONE
                contentView.playerDownloadStatusImageView.visibility = View.GONE
                contentView.playerDownloadButton.setImageResource(R.drawable.ic_down_arrow)
                contentView.playerDownloadTextView.setText(R.string.download)
            }
            "downloading" -> {
                showDownloadProgress()
                contentView.playerDownloadButton.setImageResource(R.drawable.ic_outline_close)
                contentView.playerDownloadTextView.setText(R.string.downloading)
                contentView.playerDownloadProgressTextView.visibility = View.VISIBLE
            }
            "downloaded" -> {
                hideDownloadProgress()
                contentView.playerDownloadButton.setImageResource(R.drawable.ic_outline_close)
                contentView.playerDownloadTextView.setText(R.string.downloaded)
            }
        }
    }

    // Stops the service and hides the whole panel; used when "next" has nothing to skip to.
    private fun closePlayer() {
        playbackService?.close()
        parentActivity?.hidePlayerPanel()
    }

    // Linear search by track id; a null list and a missing track both give 0. Example: ids [5, 8,
    // 9] and a track with id 8 return 1.
    private fun getCurrentTrackPosition(currentTrack: Track): Int {
        val tracks = currentAlbumTracks
        var i = 0
        val size = currentAlbumTracks?.size ?: return i
        while (i < size) {
            if (tracks?.get(i)?.id == currentTrack.id) {
                return i
            }
            i++
        }
        return 0
    }

    private fun hideDownloadProgress() {
        contentView.playerDownloadProgressBar.visibility = View.GONE
        contentView.playerDownloadStatusImageView.setImageResource(R.drawable.ic_check_circle)
        contentView.playerDownloadStatusImageView.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        contentView.closedPanelPlayImageView.visibility = View.VISIBLE
        contentView.closedPlayerLoadingProgressBar.visibility = View.INVISIBLE
    }

    // Puts jpPlayer back in the expanded panel's container with full size and visible controls.
    private fun movePlayerToBottom() {
        isPlayerBottom = true
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            200
        )
        params.addRule(RelativeLayout.BELOW, R.id.tracksRecyclerView)
        // The 200 px height is replaced by MATCH_PARENT before addView, while the BELOW rule stays.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        jpPlayer.showControls()
        // A view that still has a parent cannot be added to another ViewGroup, so it is detached
        // first.
        val parent = jpPlayer.parent as ViewGroup
        parent.removeView(jpPlayer)
        contentView.playerContainerFrameLayout.addView(jpPlayer, params)
    }

    // Shrinks jpPlayer to 120 dp wide, hides its controls and moves it into the collapsed bar's
    // slot. At a density of 2.0, 120 dp becomes 240 px.
    private fun movePlayerToTop() {
        isPlayerBottom = false
        val width =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, resources.displayMetrics)
        val layoutParams = jpPlayer.layoutParams
        layoutParams.width = width.toInt()
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        jpPlayer.hideControls()
        val parent = jpPlayer.parent as ViewGroup
        parent.removeView(jpPlayer)
        // Added without explicit params, so the resized layoutParams set above travel with the
        // view.
        contentView.closedPlayerContainerFrameLayout.addView(jpPlayer)
    }

    // The index is advanced before the bounds check. With 3 tracks at index 2, it becomes 3, which
    // is greater than 2, so playback stops. With a null list, length counts as 1, so index 0 goes
    // to 1 and also stops.
    private fun playNextTrack() {
        currentTrackPosition++

        val length = currentAlbumTracks?.size ?: 1
        if (currentTrackPosition > length - 1) {
            playbackService?.stop()
        } else {
            val currentTrack = currentAlbumTracks?.get(currentTrackPosition)
            onTrackChange(currentTrack)
            playbackService?.play(currentTrack)
        }
    }

    private fun playPreviousTrack() {
        // Wraps to the last track. With 3 tracks at index 0, the index goes to -1 and then to 2.
        currentTrackPosition--
        if (currentTrackPosition < 0) {
            currentTrackPosition = (currentAlbumTracks?.size ?: 0) - 1
        }
        val currentTrack = currentAlbumTracks?.get(currentTrackPosition)
        onTrackChange(currentTrack)
        playbackService?.play(currentTrack)
    }

    private fun showDownloadProgress() {
        contentView.playerDownloadProgressBar.visibility = View.VISIBLE
        contentView.playerDownloadStatusImageView.visibility = View.GONE
    }

    private fun showLoading() {
        contentView.closedPanelPlayImageView.visibility = View.INVISIBLE
        contentView.closedPlayerLoadingProgressBar.visibility = View.VISIBLE
    }

    override fun onAlbumDeleted(album: Album?) {
        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDeleted")
        // Matched as in onAlbumDownloadComplete, so another album's deletion leaves the controls.
        if ((this.albumForView != null && album?.id == this.albumForView?.id) || (this.albumForView == null && album?.id?.toLong() == albumID)) checkDownloadStatus(album)
    }

    override fun onAlbumDownloadComplete(album: Album?) {
        super.onAlbumDownloadComplete(album)
        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDownloadComplete")

        // Once an album is being browsed, only its id counts. Otherwise the event must match
        // albumID of the playing album.
        if ((this.albumForView != null && album?.id == this.albumForView?.id) || (this.albumForView == null && album?.id?.toLong() == albumID)) {
            hideDownloadProgress()
            contentView.playerDownloadStatusImageView.setImageResource(R.drawable.ic_check_circle)
            checkDownloadStatus(album)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(view: View) {
        when (view.id) {
            R.id.closedPanelNextImageView -> {
                // For a video album or a single-track album, this button shows a close icon (set
                // in onTrackChange) and closes the player instead of skipping.
                if ((currentAlbum != null && currentAlbum!!.isVideoAlbum) || (currentAlbumTracks != null && currentAlbumTracks!!.size == 1)) {
                    closePlayer()
                } else {
                    playNextTrack()
                }
            }
            R.id.closedPanelPlayImageView -> playbackService?.playPause()
            R.id.closedPanelTrackRateTextView -> {
                val builder = AlertDialog.Builder(context)
                // The chosen option string is parsed as the speed, shown with an "X" suffix and
                // stored in GlobalData.speedRate, which onCreateView reads back to label the
                // button.
                builder.setItems(R.array.rate_options) { _, which ->
                    val options = resources.getStringArray(R.array.rate_options)
                    val rate = options[which].toFloat()
                    playbackService?.changePlaySpeed(rate)
                    view.closedPanelTrackRateTextView.text = options[which] + "X"
                    GlobalData.speedRate = options[which]
                }
                builder.create().show()
            }
            // Starts the track CachedData returns for the browsed album; does nothing when no
            // album is being browsed. The fake play button below does the same.
            R.id.playerAlbumImageView -> {
                this.albumForView?.let {
                    onTrackClick(CachedData.getTrackWithAlbumID(it.id))
                }
            }
            R.id.playerMinimize -> {
                parentActivity?.onPlayerMinimize()
            }
            R.id.playerPlay -> {
                this.albumForView?.let {
                    onTrackClick(CachedData.getTrackWithAlbumID(it.id))
                }
            }
        }
    }

    // Called when a track finishes; after the last track this stops playback rather than wrapping.
    override fun onCompletion() = playNextTrack()

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_player, container, false) ?: return null
        Crashlytics.log(this.name, "onCreateView")
        parentActivity = getActivity() as MainActivity?
        registerTrackChangeListener(this)
        jpPlayer = contentView.playerJPPlayer
        jpPlayer.setPlaybackPositionBar(contentView.playerSeekbar)
        jpPlayer.addOnFullscreenListener(this)
        jpPlayer.addOnPlayPauseClickListener(this)
        parentActivity?.registerSlidingPanelStateListener(this)
        // The fake controls keep only play and minimize, both routed to onClick; fullscreen,
        // rewind, forward and the time label are hidden.
        contentView.playerFakePlayerControls.findViewById<RelativeLayout>(R.id.playerFullscreenContainer).visibility = View.GONE
        contentView.playerFakePlayerControls.findViewById<ImageButton>(R.id.playerRewind).visibility = View.GONE
        contentView.playerFakePlayerControls.findViewById<ImageButton>(R.id.playerForward).visibility = View.GONE
        contentView.playerFakePlayerControls.findViewById<TextView>(R.id.playerPositionTime).visibility = View.GONE
        contentView.playerFakePlayerControls.setOnClickListener(this)
        contentView.playerFakePlayerControls.findViewById<ImageButton>(R.id.playerPlay).setOnClickListener(this)
        contentView.playerFakePlayerControls.findViewById<ImageView>(R.id.playerMinimize).setOnClickListener(this)
        contentView.playerAlbumImageView.setOnClickListener(this)

        contentView.playerRecyclerView.setHasFixedSize(true)
        contentView.playerRecyclerView.setItemViewCacheSize(20)
        contentView.playerRecyclerView.isDrawingCacheEnabled = true
        contentView.playerRecyclerView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH

        contentView.playerFilesListRecyclerView.setHasFixedSize(true)
        contentView.playerFilesListRecyclerView.setItemViewCacheSize(20)

        // Hands jpPlayer to the activity.
        parentActivity?.setPlayer(this.jpPlayer)
        contentView.closedPanelPlayImageView.setOnClickListener(this)
        contentView.closedPanelNextImageView.setOnClickListener(this)
        contentView.closedPanelTrackRateTextView.setOnClickListener(this)
        // A stored rate above 0 is shown as is, for example "1.5" becomes "1.5X"; any other value
        // shows "1X".
        val rate = GlobalData.speedRate.toFloat()
        if (rate > 0f) {
            contentView.closedPanelTrackRateTextView.text = GlobalData.speedRate + "X"
        } else {
            contentView.closedPanelTrackRateTextView.text = "1X"
        }
        contentView.playerRecyclerView.layoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        // Stays null when the fragment has no MainActivity, so every later tracksAdapter call is
        // skipped.
        tracksAdapter = this.parentActivity?.let { TracksAdapter(it, this@PlayerFragment) }
        contentView.playerRecyclerView.setItemAnimator(null)

        contentView.playerRecyclerView.adapter = tracksAdapter
        contentView.playerFilesListRecyclerView.layoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        filesAdapter = FilesAdapter(this@PlayerFragment)
        contentView.playerFilesListRecyclerView.setItemAnimator(null)
        contentView.playerFilesListRecyclerView.adapter = this.filesAdapter
        // Tapping the collapsed bar expands the panel.
        contentView.closedPlaybackControlsRelativeLayout.setOnClickListener {
            this.parentActivity?.expandPlayerPanel()
        }
        activity = getActivity()
        draggableView = contentView.upperHalf
        return contentView
    }

    override fun onCurrentTrackChanged(track: Track?) {
        super.onCurrentTrackChanged(track)
        // Highlights the activity's playingTrackID in the tracks list.
        parentActivity?.let {
            this.tracksAdapter?.setPlayingTrackID(it.playingTrackID)
        }
    }

    override fun onDownloadChecked(album: Album?, checked: Boolean) {
        super.onDownloadChecked(album, checked)
        val validator = PermissionValidator()
        // Continues only for ACCESSIBLE; login and subscription cases show the matching alert, and
        // NOT_ACCESSIBLE returns silently.
        when (validator.canAccessAlbum(album)) {
            PermissionValidator.PermissionsResult.ACCESSIBLE ->
                println("Accessible")
            PermissionValidator.PermissionsResult.LOGIN_REQUIRED -> {
                parentActivity?.showLoginAlert()
                return
            }
            PermissionValidator.PermissionsResult.SUBSCRIPTION_REQUIRED -> {
                parentActivity?.showSubscribeAlert()
                return
            }
            PermissionValidator.PermissionsResult.NOT_ACCESSIBLE -> return
        }
        Crashlytics.log("Album titled ${album?.title}", name, "onDownloadChecked")
        // The immediate view change is then passed through checkDownloadStatus, which re-applies
        // visibility from the album's stored status.
        if (checked) {
            showDownloadProgress()
        } else {
            contentView.playerDownloadStatusImageView.visibility = View.GONE
        }
        checkDownloadStatus(album)
    }

    override fun onEnterFullScreen() {
        // Only detaches the player; onLeaveFullScreen re-attaches it.
        val parent = jpPlayer.parent as ViewGroup
        parent.removeView(jpPlayer)
    }

    override fun onLeaveFullScreen() {
        val parent = jpPlayer.parent as ViewGroup
        parent.removeView(jpPlayer)
        // Re-attached to the expanded container at MATCH_PARENT by 200 px with the BELOW rule.
        // Unlike movePlayerToBottom, the height stays 200, controls are not changed and
        // isPlayerBottom is not touched.
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, 200
        )
        params.addRule(RelativeLayout.BELOW, R.id.tracksRecyclerView)
        contentView.playerContainerFrameLayout.addView(jpPlayer, params)
    }

    override fun onNextClick() = playNextTrack()

    override fun onPanelSlide(
        panel: View,
        slideOffset: Float
    ) {
        // Inverts the library's offset, so 0 means fully expanded. A slideOffset of 0.25 passes
        // 0.75 to changeBottomBarState.
        val offset = 1 - slideOffset
        isPanelExpanded = offset == 0f
        if (isPanelExpanded) {
            parentActivity?.showPlayerPanel(true)
        }
        // The collapsed bar is hidden only at full expansion and reappears as soon as the panel
        // starts closing.
        contentView.closedPlaybackControlsRelativeLayout.visibility = if (isPanelExpanded) View.GONE else View.VISIBLE

        this.parentActivity?.changeBottomBarState(offset)
        // At full collapse, browsing ends: the playing album's tracks and icon come back, position
        // updates resume and the fake controls hide. With no playing album the panel is hidden; an
        // audio album moves the player back to the expanded container.
        if (slideOffset == 0f) {
            val tracks = currentAlbumTracks
            if (tracks != null) {
                tracksAdapter?.setTracks(tracks)
                Utils.loadImage(currentAlbum?.icon, contentView.playerAlbumImageView)
            }
            albumForView = null
            jpPlayer.startPositionUpdate()
            contentView.playerFakePlayerControls.visibility = View.GONE
            if (this.currentAlbum == null) {
                parentActivity?.hidePlayerPanel()
            } else {
                if (!currentAlbum?.isVideoAlbum!!) {
                    movePlayerToBottom()
                }
            }
        }
        // Only with no album or a video album does the player move into the collapsed bar's slot
        // when collapsed, and back to the expanded container when expanded and not browsing.
        if (this.currentAlbum == null || this.currentAlbum?.isVideoAlbum!!) {
            if (isPanelExpanded && !isPlayerBottom && albumForView == null) {
                movePlayerToBottom()
            } else if (slideOffset == 0f && isPlayerBottom) {
                movePlayerToTop()
            }
        }
    }

    override fun onPanelStateChanged(
        panel: View,
        previousState: SlidingUpPanelLayout.PanelState,
        newState: SlidingUpPanelLayout.PanelState
    ) {
        // Refreshes the highlight whenever the panel finishes expanding.
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            parentActivity?.let {
                this.tracksAdapter?.setPlayingTrackID(it.playingTrackID)
            }
        }
    }

    override fun onPermissionDeny() {
        Toast.makeText(parentActivity, R.string.error_write_permission, Toast.LENGTH_SHORT).show()
        contentView.playerDownloadButton.setImageResource(R.drawable.ic_down_arrow)
    }

    override fun onPermissionGrant() {
        // Resumes the download toggle for the browsed album, or for the playing one when none is
        // browsed, with the checked value recorded by the listener that asked for permission.
        onDownloadChecked(this.albumForView ?: this.currentAlbum, checked)
    }

    override fun onPlayPauseClick() {
        playbackService?.playPause()
    }

    override fun onPlaybackStateChanged(state: PlaybackService.PlaybackState?) {
        super.onPlaybackStateChanged(state)
        // Loading is hidden first and shown again only for PREPARING, so the spinner replaces the
        // play icon only while a track is being prepared.
        hideLoading()
        when (state) {
            PlaybackService.PlaybackState.PLAYING -> {
                contentView.closedPanelPlayImageView.setImageResource(R.drawable.ic_pause)
            }
            PlaybackService.PlaybackState.STOPPED, PlaybackService.PlaybackState.PAUSED -> {
                contentView.closedPanelPlayImageView.setImageResource(R.drawable.ic_play)
            }
            PlaybackService.PlaybackState.PREPARING -> {
                showLoading()
            }
            null -> {}
        }
    }

    override fun onPreviousClick() = playPreviousTrack()

    override fun onTrackChange(track: Track?) {

        // A null track or a track without an album only logs an analytics event and returns,
        // leaving the current album, list and position unchanged.
        if (track == null) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Track Not Found!")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Content Not Found")
            parentActivity?.let {
                FirebaseAnalytics.getInstance(it).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
            return
        }

        contentView.closedPanelTrackTitleTextView.text = track.title
        val album = track.album

        if (album == null) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Album Not Found!")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Content Not Found")
            bundle.putString(FirebaseAnalytics.Param.CONTENT, "track-${track.id}")
            parentActivity?.let {
                FirebaseAnalytics.getInstance(it).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
            return
        }
        // The cast requires album.tracks to be an ArrayList or null.
        this.currentAlbumTracks = album.tracks as ArrayList<Track>?
        this.currentTrackPosition = this.getCurrentTrackPosition(track)
        this.currentAlbum = album
        // Playing the browsed album ends browsing, so download callbacks fall back to the playing
        // album.
        if (this.albumForView != null && this.albumForView?.id == this.currentAlbum?.id) {
            this.albumForView = null
        }

        if (!isPlayerBottom) {
            movePlayerToBottom()
        }
        // Same rule as the "next" branch in onClick: a close icon for video or single-track
        // albums, otherwise skip.
        contentView.closedPanelNextImageView.setImageResource(if ((currentAlbum != null && currentAlbum!!.isVideoAlbum) || currentAlbumTracks?.size == 1) R.drawable.ic_outline_close else R.drawable.ic_skip_next)

        this.albumID = this.currentAlbum?.id?.toLong() ?: 0L
        Utils.loadImage(album.icon, contentView.playerAlbumImageView)
        // load album icon
        Utils.loadImage(album.icon, contentView.playerAlbumImageView)

        // Reflects the new album's download state on the controls.
        checkDownloadStatus(this.currentAlbum)

        val tracks = currentAlbumTracks
        if (tracks != null) {
            tracksAdapter?.setTracks(tracks)
        }
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Playing Track!")
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Playback")
        bundle.putString(FirebaseAnalytics.Param.CONTENT, "track-${track.id}")
        parentActivity?.let {
            FirebaseAnalytics.getInstance(it).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
        }
    }

    override fun onTrackClick(track: Track?) {
        super.onTrackClick(track)
        // Records which track to open and asks the activity for its stored progress; starting
        // playback is left to the activity.
        parentActivity?.let {
            Crashlytics.log("setting idOfTrackToOpen to ${track?.id}", name)
            it.idOfTrackToOpen = track?.id
            it.fetchTrackProgress(track)
        }
    }

    fun openAlbum(albumID: String) {
        // Opening the album that is already playing keeps the current view and returns.
        if (this.currentAlbum != null && albumID.toLong() == this.currentAlbum?.id?.toLong()) {
            Crashlytics.log("currentAlbum not null and albumID is the current album", name)
            return
        }
        val album = CachedData.getAlbumWithID(albumID.toInt())
        val tracks = album?.tracks
        if (album != null && tracks != null) {
            tracksAdapter?.setTracks(tracks as ArrayList<Track>)
            Crashlytics.log("${album.title} has ${tracks.size} tracks", name)
        } else {
            Crashlytics.log("album or tracks is null", name)
        }
        // The files list and its header are shown only when the album has files.
        if (album != null && album.hasFiles) {
            filesAdapter?.setFiles(album.files as ArrayList<File>)
            contentView.playerFilesListRecyclerView.visibility = View.VISIBLE
            contentView.playerDownloadableFilesHeaderTextView.visibility = View.VISIBLE
        } else {
            Crashlytics.log("album has no files", name)
            contentView.playerDownloadableFilesHeaderTextView.visibility = View.GONE
            contentView.playerFilesListRecyclerView.visibility = View.GONE
        }

        // Enters browsing mode: position updates stop, the bar is reset to 0, the fake controls
        // appear and the real player moves to the collapsed slot.
        this.albumForView = album
        checkDownloadStatus(this.albumForView)
        this.jpPlayer.stopPositionUpdate()
        this.jpPlayer.setPosition(0)
        this.contentView.playerFakePlayerControls.visibility = View.VISIBLE
        Utils.loadImage(this.albumForView?.icon, contentView.playerAlbumImageView)
        if (isPlayerBottom) {
            movePlayerToTop()
        }

    }

    @SuppressLint("SetTextI18n")
    override fun setAlbumDownloadProgress(album: Album?, trackProgress: Int) {
        super.setAlbumDownloadProgress(album, trackProgress)
        // The browsed album takes priority over the playing one. A trackProgress of -1 refreshes
        // the controls but leaves the percentage text unchanged; 42 is shown as "42%".
        if ((this.albumForView != null && album?.id == this.albumForView?.id)) {
            checkDownloadStatus(this.albumForView)
            if (trackProgress == -1) return
            contentView.playerDownloadProgressTextView.text = "$trackProgress%"
        } else if (this.currentAlbum != null && album?.id == currentAlbum?.id) {
            checkDownloadStatus(this.currentAlbum)
            if (trackProgress == -1) return
            contentView.playerDownloadProgressTextView.text = "$trackProgress%"
        }
    }

    fun setPlayingTrack(playingTrack: Track) {
        Crashlytics.log("trying to set playing track ${playingTrack.id}: ${playingTrack.fileName}", name)
        parentActivity?.let {
            // Plays only when online or when the track is already downloaded, then notifies every
            // registered track-change listener; otherwise a no-internet toast is shown.
            if (Utils.isInternetConnected(it) || playingTrack.isDownloaded) {
                tracksAdapter?.setPlayingTrackID(it.playingTrackID)
                it.play(playingTrack)
                for (onTrackChangeListener in listeners) {
                    onTrackChangeListener.onTrackChange(playingTrack)
                }
            } else {
                Toast.makeText(it, R.string.error_no_internet, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Applies a full playback snapshot in order: track and album, then the list highlight, then
    // the play or pause icon.
    fun setTrack(playingTrack: Track?, position: Int, playbackState: PlaybackService.PlaybackState?) {
        onTrackChange(playingTrack)
        onCurrentTrackChanged(playingTrack)
        onPlaybackStateChanged(playbackState)
    }

    override fun setTrackDownloadProgress(trackID: Int, trackProgress: Int) {
        super.setTrackDownloadProgress(trackID, trackProgress)
        // Forwards per-track download progress to the tracks list.
        tracksAdapter?.setTrackDownloadProgress(trackID, trackProgress)
    }

}
