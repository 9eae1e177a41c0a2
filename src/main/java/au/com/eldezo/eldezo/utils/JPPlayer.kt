/*
 * Plays one track, audio or video, in the JW Player view under a custom control overlay, from a
 * streaming address or from app storage. load() records the track, resets the overlay and hands
 * the library a playlist item with one source. A seek asked for before the ready event is stored
 * and replayed when that event fires. A one-second timer task copies the playback position into an
 * optional external seek bar and the time labels while shouldUpdatePosition is set; play, ready,
 * completion and seek-bar touch events turn that flag on and off. Time events post progress to the
 * server, and display taps fade the overlay in or out.
 */
package au.com.eldezo.eldezo.utils

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.apis.RequestManager
import au.com.eldezo.eldezo.models.PlaybackProgress
import au.com.eldezo.eldezo.models.Track

import com.google.gson.JsonObject
import com.longtailvideo.jwplayer.JWPlayerView
import com.longtailvideo.jwplayer.core.PlayerState
import com.longtailvideo.jwplayer.events.BeforeCompleteEvent
import com.longtailvideo.jwplayer.events.DisplayClickEvent
import com.longtailvideo.jwplayer.events.PlayEvent
import com.longtailvideo.jwplayer.events.ReadyEvent
import com.longtailvideo.jwplayer.events.SeekedEvent
import com.longtailvideo.jwplayer.events.TimeEvent
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents
import com.longtailvideo.jwplayer.media.playlists.MediaSource
import com.longtailvideo.jwplayer.media.playlists.MediaType
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem

import java.io.File
import java.util.Timer
import java.util.TimerTask

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as its own listener for display clicks and for ready, play, before-complete, seeked and
 * time events, all registered in setupPlayerView. It also handles the overlay buttons and the
 * external seek bar, so every callback reads and writes the same fields below.
 */
class JPPlayer: JWPlayerView,
    View.OnClickListener,
    VideoPlayerEvents.OnDisplayClickListener,
    VideoPlayerEvents.OnReadyListener,
    VideoPlayerEvents.OnPlayListener,
    AdvertisingEvents.OnBeforeCompleteListener,
    SeekBar.OnSeekBarChangeListener,
    VideoPlayerEvents.OnSeekedListener,
    VideoPlayerEvents.OnTimeListener{

    /**
     * Tag passed to every logging call from this class.
     */
    private val fileName = "JPPlayer"

    /**
     * False from load() until onReady; while false, seek() only stores its target in
     * pendingPlaybackSeek.
     */
    private var isPlayerReady = false

    /**
     * Inflated once in setupPlayerView and then added as a child. Every control lookup goes
     * through it with findViewById, so it is set before any other method can run.
     */
    private lateinit var controlsView: View

    private var currentTrack: Track? = null

    /**
     * True while the overlay is shown or fading in; animateControls sets it and onDisplayClick
     * reads it to pick the fade direction.
     */
    private var isControlsShown = true

    /**
     * Track length, treated as seconds because it goes to formatElapsedTime and is compared with
     * player positions. It serves as the seek bar max, the cap for forward skips and the base of
     * the remaining time, and is 0 when there is no track.
     */
    private var currentTrackDuration: Long = 0

    /**
     * Seek target held until onReady. 0.0 means none, so a pending seek to exactly 0 is not
     * replayed.
     */
    private var pendingPlaybackSeek = 0.0

    /**
     * Gate for the timer task; while false the bar and labels stay put, for example during a user
     * drag.
     */
    private var shouldUpdatePosition = false
    /**
     * Created with the view and scheduled in setupPlayerView; cancelled and set to null on detach,
     * then rebuilt on the next attach.
     */
    private var positionUpdateTimer: Timer? = Timer()
    /**
     * Last position sent by postPlaybackProgress, so a repeat of the same second is skipped. It
     * starts at 0, a position that onTime never sends.
     */
    private var lastPosted: Int = 0

    /**
     * Set through pauseAfterSeek() and consumed by the next onSeeked, which pauses, unmutes and
     * clears it.
     */
    private var pauseAfterSeek = false

    private var minimizeListener: OnMinimizeListener? = null
    private var onPlayPauseClickListener: OnPlayPauseClickListener? = null
    private var fullScreenListener: OnFullScreenListener? = null

    /**
     * Seek bar supplied by the host, not part of controlsView; every access to it is null-checked.
     */
    private var playbackPositionBar: SeekBar? = null

    private var progressHandler: Handler? = null

    /**
     * Bound to the looper of the thread that builds the view. It is used only to post and cancel
     * the delayed hide.
     */
    private val animationHandler = Handler()

    /**
     * Kept as one instance so that removeCallbacks in onStartTrackingTouch can cancel a hide that
     * was posted earlier.
     */
    private val hideAnimationRunnable = Runnable { animateControls(0.0f, View.GONE) }

    /**
     * False after hideControls(). animateControls then does nothing, so taps cannot bring the
     * overlay back until showControls().
     */
    private var isControlsVisible = true

    /**
     * Only the layout-inflation constructor exists; setup runs right after the superclass is
     * built.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setupPlayerView()
    }

    /**
     * Registers the player listeners, inflates the overlay with attachToRoot false so its layout
     * params come from this view, and adds it last so it is drawn after earlier children.
     */
    private fun setupPlayerView() {
        addOnDisplayClickListener(this)
        addOnReadyListener(this)
        addOnPlayListener(this)
        addOnBeforeCompleteListener(this)
        addOnSeekedListener(this)
        addOnTimeListener(this)

        controlsView = LayoutInflater.from(context).inflate(R.layout.player_controls, this, false)

        //set listeners
        controlsView.findViewById<ImageButton>(R.id.playerFullscreenButton).setOnClickListener(this)
        controlsView.findViewById<ImageView>(R.id.playerMinimize).setOnClickListener(this)
        controlsView.findViewById<ImageButton>(R.id.playerPlay).setOnClickListener(this)
        controlsView.findViewById<ImageButton>(R.id.playerRewind).setOnClickListener(this)
        controlsView.findViewById<ImageButton>(R.id.playerForward).setOnClickListener(this)

        //setup position update
        positionUpdateTimer?.schedule(PositionUpdateThread(), 0, 1000)

        addView(controlsView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A detach stopped the position updates: attached again, they start again.
        if (positionUpdateTimer == null) {
            positionUpdateTimer = Timer().apply { schedule(PositionUpdateThread(), 0, 1000) }
        }
    }

    /**
     * Cancels the timer so its task stops reading the player and touching views once the view
     * leaves the window. Setting it to null tells onAttachedToWindow to start a new one.
     */
    override fun onDetachedFromWindow() {
        positionUpdateTimer?.cancel()
        positionUpdateTimer = null
        super.onDetachedFromWindow()
    }

    /**
     * Swaps the play button for the spinner and disables the external bar. It is called from every
     * seek() and from play() when the state is not yet PLAYING; hideLoading(), run from onPlay and
     * stop(), reverses both.
     */
    private fun showLoading() {
        playbackPositionBar?.let{
            it.isEnabled = false
        }
        controlsView.findViewById<ProgressBar>(R.id.playerLoadingProgress).visibility = View.VISIBLE
        controlsView.findViewById<ImageButton>(R.id.playerPlay).visibility = View.INVISIBLE
    }

    private fun hideLoading() {
        playbackPositionBar?.let{
            it.isEnabled = true
        }

        controlsView.findViewById<ProgressBar>(R.id.playerLoadingProgress).visibility = View.INVISIBLE
        controlsView.findViewById<ImageButton>(R.id.playerPlay).visibility = View.VISIBLE
    }


    /********************************************************//*
    ***************** MEDIA UTILITY FUNC
    ******************************************************** */

    private fun generateUriFromURL(filename: String?): String {
        // Any stored value for the quality key, whatever its content, selects the high-quality
        // template. Only a missing value (null) selects the low one, and the file name fills the
        // single placeholder.
        val url = when (PreferencesHelper().getString("keyStreamHighQuality")) {
            null -> "https://s3-ap-southeast-2.amazonaws.com/sample-audio/low-%s.mp3"
            else -> {
                "https://s3-ap-southeast-2.amazonaws.com/sample-audio/high-%s.mp3"
            }
        }

        val urlString: String = String.format(url, filename)
        Crashlytics.log("trying to play: $urlString ", fileName, "JPPlayer")
        return urlString
    }

    /**
     * Builds the HLS master playlist path. For a file name abc the remote form ends in
     * /abc/abc.m3u8, and the local form is filesDir/abc/abc.m3u8.
     */
    private fun constructVideoMasterPlaylistPath(track: Track?, isLocalFile: Boolean): String{
        val playlistPath =
            if (!isLocalFile) {
                // This first format only joins the host and the path template, which leaves two
                // placeholders for the next format to fill.
                val url = String.format(
                    "%s%s",
                    "https://media.example",
                    "/%s/%s.m3u8"
                )
                String.format(url, track?.fileName, track?.fileName)
            } else {
                val fileDirectory = File(context.filesDir, track?.fileName)
                File(fileDirectory, track?.fileName + ".m3u8").path
            }

        return playlistPath
    }

    /**
     * A downloaded track plays its file in filesDir if that file exists, and otherwise falls back
     * to the streaming address. A video-album track then replaces this with the playlist path,
     * choosing local or remote from isDownloaded alone, without the existence check.
     */
    private fun getMediaSource(): List<MediaSource> {
        val path: String

        //check if downloaded
        if (currentTrack?.isDownloaded == true) {
            val fileDirectory = File(context.filesDir, currentTrack?.fileName)
            Crashlytics.log("trying to play: ${fileDirectory.path}", fileName)
            path =
                if (fileDirectory.exists()) {
                    fileDirectory.path
                } else {
                    generateUriFromURL(currentTrack?.fileName)
                }
        } else {
            path = generateUriFromURL(currentTrack?.fileName)
        }
        val source = MediaSource()

        // MP3 unless the video-album branch below switches it to HLS.
        source.type = MediaType.MP3

        var url: String = path

        // Case this is part of a video album, handle the playlist path
        if (currentTrack?.album?.isVideoAlbum == true){
            val isLocalFile = currentTrack?.isDownloaded == true
            url = constructVideoMasterPlaylistPath(currentTrack, isLocalFile)
            source.type = MediaType.HLS
        }

        source.file = url
        // Wrapped in a one-element list for PlaylistItem.Builder.sources.
        return ArrayList(listOf(source))
    }

    /********************************************************//*
    ***************** puclic functions
    ******************************************************** */

    fun addOnMinimizeListener(listener: OnMinimizeListener?) {
        this.minimizeListener = listener
    }

    fun addOnFullscreenListener(listener: OnFullScreenListener?) {
        this.fullScreenListener = listener
    }

    fun addOnPlayPauseClickListener(listener: OnPlayPauseClickListener?) {
        this.onPlayPauseClickListener = listener
    }

    /**
     * Halts the timer-driven updates and makes the bar non-clickable. startPositionUpdate only
     * turns the flag back on and leaves clickability as it is.
     */
    fun stopPositionUpdate(){
        shouldUpdatePosition = false

        playbackPositionBar?.let{
            it.isClickable = false
        }
    }

    fun startPositionUpdate(){
        shouldUpdatePosition = true
    }

    @SuppressLint("SetTextI18n")
    fun setPosition(position: Int){
        controlsView.findViewById<TextView>(R.id.playerPositionTime).text = DateUtils.formatElapsedTime(position.toLong())
        controlsView.findViewById<TextView>(R.id.playerRemainingTime).text = "-" + DateUtils.formatElapsedTime(currentTrackDuration - position)

        playbackPositionBar?.let{
            it.progress = position
        }
    }

    /**
     * Order matters here. Readiness is cleared first so seeks before the new ready event are
     * deferred, and currentTrack is set before updatePlayerView and getMediaSource, which both
     * read it.
     */
    fun load(playableTrack: Track?) {
        isPlayerReady = false

        currentTrack = playableTrack

        updatePlayerView()

        val playlistItem = PlaylistItem.Builder().sources(getMediaSource()).build()
        // Calls the library's load(PlaylistItem) overload, not this method.
        load(playlistItem)
    }

    /**
     * Mutes at once so the player is silent while the seek completes; onSeeked later pauses and
     * unmutes, and play() also unmutes.
     */
    fun pauseAfterSeek(value: Boolean) {
        mute = true
        pauseAfterSeek = value
    }

    /**
     * Seek bar events come back to this view. The bar's max is set only in updatePlayerView, that
     * is, on the next load().
     */
    fun setPlaybackPositionBar(bar: SeekBar?) {
        this.playbackPositionBar = bar
        bar?.setOnSeekBarChangeListener(this)
    }

    /**
     * Called from the minimize button when the player is not fullscreen.
     */
    interface OnMinimizeListener {
        fun onPlayerMinimize()
    }

    /**
     * Told of the change just before onClick switches fullscreen.
     */
    interface OnFullScreenListener {
        fun onEnterFullScreen()
        fun onLeaveFullScreen()
    }

    /**
     * When set, it takes the place of the built-in play/pause toggle, both on the button and in
     * onSeeked.
     */
    interface OnPlayPauseClickListener {
        fun onPlayPauseClick()
    }

    /**
     * Hides the container at once, with no fade, and blocks animateControls until showControls()
     * runs.
     */
    fun hideControls() {
        isControlsVisible = false
        controlsView.findViewById<RelativeLayout>(R.id.playerControlsContainer).visibility = View.GONE
    }

    /**
     * Restores the container only if the overlay was last meant to be shown, so an overlay that
     * had faded out stays hidden.
     */
    fun showControls(){
        isControlsVisible = true
        controlsView.findViewById<RelativeLayout>(R.id.playerControlsContainer).visibility = if (isControlsShown) View.VISIBLE else View.GONE
    }

    /**
     * Resets the overlay for currentTrack: duration and bar max, full remaining time and visible
     * background art. It loads the album icon into that art when an album exists and shows the
     * fullscreen button only for video tracks.
     */
    private fun updatePlayerView() {
        currentTrackDuration = currentTrack?.let { DateUtil.getTrackDuration(it) } ?: 0
        playbackPositionBar?.let{
            it.max = currentTrackDuration.toInt()
        }
        controlsView.findViewById<TextView>(R.id.playerRemainingTime).text = DateUtils.formatElapsedTime(currentTrackDuration)
        controlsView.findViewById<ImageView>(R.id.playerBackgroundImage).visibility = View.VISIBLE

        currentTrack?.album?.let {
            Utils.loadImage(it.icon, controlsView.findViewById(R.id.playerBackgroundImage))
        }

        controlsView.findViewById<ImageButton>(R.id.playerFullscreenButton).visibility = View.GONE
        if (currentTrack?.isVideo == true) {
            controlsView.findViewById<ImageButton>(R.id.playerFullscreenButton).visibility = View.VISIBLE
        }
    }


    /********************************************************//*
    ***************** Events
    ******************************************************** */

    /********************************************************//*
    ***************** Controls Events
    ******************************************************** */

    private fun animateControls(alpha: Float, visibility: Int ) {

        if (!isControlsVisible) {
            return
        }

        // The flag takes the asked-for state before the animation starts, so the callbacks see
        // it, and a hide of hidden controls leaves it hidden. When showing, visibility is set at
        // start so the fade-in is visible. When hiding, it is set at end so the fade-out can play.
        // After hideControls() the early return leaves the flag untouched.
        isControlsShown = alpha != 0.0f

        // Animation to fade the controls in or out
        controlsView.findViewById<RelativeLayout>(R.id.playerControlsContainer).clearAnimation()
        // Fades the container alpha to the target over 200 ms. The seek bar gets only the
        // visibility change, not the fade.
        controlsView.findViewById<RelativeLayout>(R.id.playerControlsContainer).animate().alpha(alpha).setDuration(200).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                if (isControlsShown) {
                    controlsView.findViewById<RelativeLayout>(R.id.playerControlsContainer).visibility = visibility
                    playbackPositionBar?.let {
                        it.visibility = visibility
                    }
                }
            }

            override fun onAnimationEnd(animator: Animator) {
                if (!isControlsShown) {
                    controlsView.findViewById<RelativeLayout>(R.id.playerControlsContainer).visibility = visibility
                    playbackPositionBar?.let {
                        it.visibility = visibility
                    }
                }
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationRepeat(animator: Animator) {}
        }).start()
    }

    @SuppressLint("SetTextI18n")
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        controlsView.findViewById<TextView>(R.id.playerPositionTime).text = DateUtils.formatElapsedTime(progress.toLong())
        controlsView.findViewById<TextView>(R.id.playerRemainingTime).text = "-" + DateUtils.formatElapsedTime(currentTrackDuration - progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        //stop handler from removing controls redudantly
        animationHandler.removeCallbacks(hideAnimationRunnable)

        // Keeps the timer from moving the thumb while the user holds it.
        shouldUpdatePosition = false
    }

    /**
     * Resumes updates, schedules a hide 3 s later and seeks to the thumb value in seconds; before
     * onReady that seek is only stored.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        shouldUpdatePosition = true

        //have controls hide after a few seconds
        animationHandler.postDelayed(hideAnimationRunnable, 3000)

        //seek to that position
        seek(seekBar.progress.toDouble())
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.playerPlay -> {
                if (onPlayPauseClickListener != null) {
                    onPlayPauseClickListener?.onPlayPauseClick()
                } else {
                    if (state == PlayerState.PLAYING) {
                        pause()
                    } else {
                        play()
                    }
                }

                // The icon is reset to play, then set to pause only when the state reads PAUSED
                // right after the toggle.
                controlsView.findViewById<ImageButton>(R.id.playerPlay).setImageResource(R.drawable.ic_player_play)
                if (state == PlayerState.PAUSED) {
                    controlsView.findViewById<ImageButton>(R.id.playerPlay).setImageResource(R.drawable.ic_player_pause)
                }
            }
            R.id.playerRewind -> {
                // Skips back 30 s, clamped at 0; at 12 s it seeks to 0.
                var currentPosition = this.position
                currentPosition -= 30
                if (currentPosition < 0) {
                    currentPosition = 0.0
                }
                seek(currentPosition)
            }
            R.id.playerForward -> {
                // Skips ahead 30 s, clamped to the duration; at 185 of 200 it seeks to 200.
                var currentPosition = this.position
                currentPosition += 30
                if (currentPosition > currentTrackDuration) {
                    currentPosition = currentTrackDuration.toDouble()
                }
                seek(currentPosition)
            }
            R.id.playerFullscreenButton -> {
                // The listener hears of the change before setFullscreen runs. If the state reads
                // PLAYING afterwards, play() is called again.
                val wasFullscreen = fullscreen

                if (wasFullscreen) {
                    this.fullScreenListener?.onLeaveFullScreen()
                } else {
                    this.fullScreenListener?.onEnterFullScreen()
                }

                setFullscreen(!wasFullscreen, false)

                if (state == PlayerState.PLAYING) {
                    play()
                }
            }
            R.id.playerMinimize -> {
                // In fullscreen the button only leaves fullscreen; the minimize listener is
                // reached only outside it.
                if (fullscreen) {
                    this.fullScreenListener?.onLeaveFullScreen()
                    setFullscreen(false, false)
                } else {
                    minimizeListener?.onPlayerMinimize()
                }
            }
        }
    }

    /********************************************************//*
    ***************** Playback Events
    ******************************************************** */

    override fun onDisplayClick(displayClickEvent: DisplayClickEvent) {
        // Toggles the overlay. When it was hidden and playing, a hide is also scheduled 3 s out so
        // the revealed controls fade again; hides posted earlier stay queued.
        val wasShown = isControlsShown
        if (!wasShown && state == PlayerState.PLAYING) {
            animationHandler.postDelayed(hideAnimationRunnable, 3000)
        }
        animateControls(if (wasShown) 0.0f else 1.0f, if (wasShown) View.GONE else View.VISIBLE)
    }

    /**
     * Clears loading, hides the art for video tracks, shows the pause icon, restarts position
     * updates and fades the overlay out after 1 s.
     */
    override fun onPlay(playEvent: PlayEvent) {
        hideLoading()

        if (currentTrack?.isVideo == true) {
            controlsView.findViewById<ImageView>(R.id.playerBackgroundImage).visibility = View.GONE
        }

        controlsView.findViewById<ImageButton>(R.id.playerPlay).setImageResource(R.drawable.ic_player_pause)

        shouldUpdatePosition = true

        // Uses a new Handler and lambda, so removeCallbacks on hideAnimationRunnable does not
        // cancel this hide.
        Handler().postDelayed({ animateControls(0.0f, View.GONE) }, 1000)
    }

    /**
     * Shows the play icon before handing off to the library.
     */
    override fun pause() {
        controlsView.findViewById<ImageButton>(R.id.playerPlay).setImageResource(R.drawable.ic_player_play)
        super.pause()
    }

    /**
     * Unmutes, which ends a pauseAfterSeek mute, and shows the spinner if the state right after
     * super.play() is not PLAYING yet; onPlay hides it again.
     */
    override fun play() {
        super.play()

        mute = false

        if (state != PlayerState.PLAYING) {
            showLoading()
        }
    }

    override fun stop() {
        super.stop()

        hideLoading()
    }

    /**
     * Before onReady only the latest target is kept, replacing any earlier one. Once ready, the
     * seek runs and the pending value is cleared. The spinner shows in both cases and is cleared
     * by the next onPlay or stop().
     */
    override fun seek(seconds: Double) {
        if (isPlayerReady) {
            super.seek(seconds)
            pendingPlaybackSeek = 0.0
        } else {
            pendingPlaybackSeek = seconds
        }
        showLoading()
    }

    /**
     * Stops position updates as playback nears its end.
     */
    override fun onBeforeComplete(beforeCompleteEvent: BeforeCompleteEvent) {
        shouldUpdatePosition = false
    }

    /**
     * Marks the player ready and replays a stored non-zero seek. Position updates stay off until
     * onPlay turns them back on.
     */
    override fun onReady(readyEvent: ReadyEvent) {
        isPlayerReady = true

        shouldUpdatePosition = false

        if (pendingPlaybackSeek != 0.0) {
            seek(pendingPlaybackSeek)
        }
    }

    override fun onSeeked(seekedEvent: SeekedEvent) {
        if (pauseAfterSeek) {
            // onPlayPauseClick returns Unit, so pause() runs only when no listener is set.
            onPlayPauseClickListener?.onPlayPauseClick() ?: pause()
            mute = false
            pauseAfterSeek = false

        }
    }

    /**
     * Posts when the whole-second position is a non-zero multiple of five, with complete set to 1
     * once 15 s or fewer remain. For 185.4 of 200 it sends 185 with 14.6 s left, so complete is 1.
     */
    override fun onTime(timeEvent: TimeEvent?) {
        if (timeEvent != null && timeEvent.position.toInt() != 0 && timeEvent.position.toInt() % 5 == 0) {
            val isComplete = timeEvent.duration - timeEvent.position <= 15
            postPlaybackProgress(currentTrack!!, timeEvent.position.toInt(), if (isComplete) 1 else 0)
        }
    }

    private fun postPlaybackProgress(track: Track, position: Int, isComplete: Int) {
        // This prevent the cause the device to post the position to the server like roughly every second.
        // Position is whole number, so therefore should be same as lastPosted every second or so.
        if (lastPosted == position) return
        // Updated before the token check, so a second skipped below still counts as posted.
        lastPosted = position

        // Reads the stored token. One specific stored value turns the post off.
        val apiToken = PreferencesHelper().getString("keyApiToken")

        if (apiToken == "BP_Token") {
            return
        }

        // Sends the album id as text, the kind (video or track), the track id (0 when null), the
        // position and the complete flag.
        val postData: PlaybackProgress = PlaybackProgress(track.albumId.toString(), if (track.isVideo) "video" else "track", track.id ?: 0, position, isComplete )

        // Quote characters are removed from the header text. If endpoints is null, no request is
        // made.
        RequestManager.endpoints?.postPlaybackProgress("Bearer $apiToken".replace("\"", ""), "application/json", postData.asRequestBody())?.enqueue(object :
            Callback<JsonObject> {

            // Responses are only logged; any code other than 200 is also recorded as an error.
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if(response.code() != 200){
                    Crashlytics.log(response.toString(), fileName, "postPlaybackProgress")
                    Crashlytics.recordError("Some error", fileName, "postPlaybackProgress" )

                }else {
                    //success
                    Crashlytics.log(response.toString(), fileName, "postPlaybackProgress")
                }
            }

            // Network or conversion failures are recorded and never retried.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Crashlytics.recordError(t, fileName, "postPlaybackProgress")
            }
        })
    }


    /********************************************************//*
    ***************** Thread classes
    ******************************************************** */

    private inner class PositionUpdateThread : TimerTask() {
        @SuppressLint("SetTextI18n")
        override fun run() {
            // Runs every second on the Timer's background thread. It reads the player position
            // there and sets the bar progress, and it sends label text to the UI thread only when
            // the context is a MainActivity.
            if (shouldUpdatePosition) {
                // Truncates to whole seconds, so 12.9 shows as 00:12.
                val position = this@JPPlayer.position.toInt()

                playbackPositionBar?.let{
                    it.progress = position
                }

                (context as? MainActivity)?.runOnUiThread {
                    controlsView.findViewById<TextView>(R.id.playerPositionTime).text = DateUtils.formatElapsedTime(position.toLong())
                    controlsView.findViewById<TextView>(R.id.playerRemainingTime).text = "-" + DateUtils.formatElapsedTime(currentTrackDuration - position)
                }
            }
        }
    }
}
