/*
 * Runs audio playback as a bound Android service that drives a JPPlayer for one Track at a time
 * and reports to registered PlaybackServiceListener objects. Clients bind through
 * PlaybackServiceBinder, assign player, then call play, playPause, stop or close. Notification
 * buttons arrive as start intents carrying KEY_ACTION. Every write to state updates the
 * notification and notifies all listeners. Audio focus callbacks, the headphone-unplug receiver
 * and player events all move state among STOPPED, PREPARING, PLAYING and PAUSED, and shouldPlay
 * records whether a focus gain should resume playback.
 */
package au.com.eldezo.eldezo.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.models.GlobalData
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.JPPlayer
import com.google.firebase.analytics.FirebaseAnalytics
import com.longtailvideo.jwplayer.events.BeforePlayEvent
import com.longtailvideo.jwplayer.events.CompleteEvent
import com.longtailvideo.jwplayer.events.ErrorEvent
import com.longtailvideo.jwplayer.events.listeners.AdvertisingEvents
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents

class PlaybackService : Service(), AdvertisingEvents.OnBeforePlayListener, VideoPlayerEvents.OnErrorListener, VideoPlayerEvents.OnCompleteListener {

    companion object {
        /**
         * Name of the int extra in start intents that selects one of the ACTION_* values below.
         */
        const val KEY_ACTION = "NOTIFICATION_ACTION"
        const val ACTION_PLAY_PAUSE = 1
        const val ACTION_PREVIOUS = 2
        const val ACTION_NEXT = 3
        const val ACTION_DISMISS = 4
        const val ACTION_OPEN_ACTIVITY = 5
    }

    private val fileName = "PlaybackService"

    private val binder: IBinder = PlaybackServiceBinder()

    /**
     * Each assignment registers this service for before-play, error and complete events on the new
     * player; assigning null registers nothing.
     */
    var player: JPPlayer? = null
        set(value) {
            field = value
            field?.addOnBeforePlayListener(this)
            field?.addOnErrorListener(this)
            field?.addOnCompleteListener(this)
        }

    /**
     * Track last passed to play; playPause does nothing but log an analytics event while this is
     * null.
     */
    var playingTrack: Track? = null
    private var pendingStartPoint: Int = 0
    /**
     * Set only by focus-loss handlers: true after a transient loss that paused playback, so the
     * next focus gain resumes it.
     */
    private var shouldPlay = false

    private var notificationManager: PlayerNotificationManager? = null

    /**
     * Every assignment, even one to the same value, refreshes the notification and calls
     * onPlaybackStateChanged on each listener.
     */
    var state: PlaybackState = PlaybackState.STOPPED
        set(value) {
            field = value
            notificationManager?.updateNotificationPlaybackState(value)
            listeners.forEach { it.onPlaybackStateChanged(value) }
        }

    private var audioNoisyReceiverRegistered = false
    private val audioNoisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    /**
     * Headphone unplug pauses playback only if it is PLAYING; shouldPlay is not touched here.
     */
    private val audioNoisyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY == intent.action) {
                if (state == PlaybackState.PLAYING) {
                    player?.pause()
                    state = PlaybackState.PAUSED
                }
            }
        }
    }

    /**
     * The flag keeps onCreate and each play call from registering the receiver twice, and keeps
     * unregisterReceiver from being called on a receiver that is not registered, which Android
     * rejects with an exception.
     */
    private fun registerAudioNoisyReceiver() {
        if (!audioNoisyReceiverRegistered) {
            registerReceiver(audioNoisyReceiver, audioNoisyIntentFilter)
            audioNoisyReceiverRegistered = true
        }
    }

    private fun unregisterAudioNoisyReceiver() {
        if (audioNoisyReceiverRegistered) {
            unregisterReceiver(audioNoisyReceiver)
            audioNoisyReceiverRegistered = false
        }
    }

    enum class PlaybackState {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    /**
     * Handles callbacks from the AudioManager when audio focus changes
     */
    private var afChangeListener: AudioManager.OnAudioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> {
                    // Lost focus for an unbounded amount of time: pause playback and give up focus
                    if (state == PlaybackState.PLAYING) {
                        player?.pause()
                        state = PlaybackState.PAUSED
                        shouldPlay = false
                    }
                    val audioManager: AudioManager = this@PlaybackService.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    audioManager.abandonAudioFocus(this)
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    // Lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    if (state == PlaybackState.PLAYING) {
                        player?.pause()
                        state = PlaybackState.PAUSED
                        shouldPlay = true
                    }
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Gained audio focus of unknown duration.
                    // Resume playback.
                    if (shouldPlay) {
                        if (state == PlaybackState.PAUSED) {
                            player?.play()
                            state = PlaybackState.PLAYING
                            shouldPlay = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Kept free of duplicates by registerServiceListener; cleared by ACTION_OPEN_ACTIVITY.
     */
    private val listeners = ArrayList<PlaybackServiceListener>()

    /**
     * Gives bound clients direct access to this service instance so they can call its methods.
     */
    inner class PlaybackServiceBinder : Binder() {
        val service: PlaybackService
            get() = this@PlaybackService
    }

    interface PlaybackServiceListener {
        fun onNextClick()
        fun onPreviousClick()
        fun onCurrentTrackChanged(track: Track?)
        fun onPlaybackStateChanged(state: PlaybackState?)
        fun onMusicServiceException(ex: Exception?)
        fun onCompletion()
    }

    /**
     * This is where the PREPARING state set by play becomes PLAYING, and listeners learn which
     * track is current.
     */
    override fun onBeforePlay(beforePlayEvent: BeforePlayEvent) {
        state = PlaybackState.PLAYING
        listeners.forEach {
            it.onCurrentTrackChanged(playingTrack)
        }
    }

    /**
     * Player errors leave state PAUSED rather than STOPPED, and the message reaches each listener
     * wrapped in an Exception.
     */
    override fun onError(errorEvent: ErrorEvent) {
        state = PlaybackState.PAUSED
        player?.stop()
        listeners.forEach { it.onMusicServiceException(Exception(errorEvent.message)) }
    }

    /**
     * Every bind returns the same binder instance.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = PlayerNotificationManager(this)
        // Focus is requested here and again on each play or resume, as a permanent loss gives it
        // up; the result is not checked.
        getAudioFocus()
        registerAudioNoisyReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle actions sent from the playback notification; a sticky restart sends no intent.
        super.onStartCommand(intent, flags, startId)

        Crashlytics.log("service called to start", fileName, "onStartCommand")

        if (intent?.hasExtra(KEY_ACTION) == true) {
            // A missing or non-int value reads as 0, which matches no action, so the intent is
            // ignored.
            val action = intent.getIntExtra(KEY_ACTION, 0)

            when (action) {
                ACTION_PLAY_PAUSE -> {
                    // Play/pause taps are dropped while a track is loading, so a half-loaded track
                    // is not played or paused.
                    if (state != PlaybackState.PREPARING) {
                        playPause()
                    }
                }
                ACTION_PREVIOUS -> listeners.forEach { it.onPreviousClick() }
                ACTION_NEXT -> listeners.forEach { it.onNextClick() }
                ACTION_DISMISS -> {
                    close()
                    stopSelf()
                }
                ACTION_OPEN_ACTIVITY -> {
                    // Listeners are dropped before the activity comes to the front.
                    listeners.clear()
                    val intent = Intent(this, MainActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    startActivity(intent)
                }
            }
        }
        // START_STICKY lets the system restart the service after it is killed, with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterAudioNoisyReceiver()
        (getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(afChangeListener)
    }

    fun getCurrentPosition(): Int {
        // The player position is truncated to Int; 0 is returned when there is no player.
        return player?.getPosition()?.toInt() ?: 0
    }

    override fun onComplete(completeEvent: CompleteEvent) {
        listeners.forEach {
            it.onCompletion()
        }
    }

    /**
     * Chooses an action by state: STOPPED loads and starts playingTrack through play, PLAYING
     * pauses, and PAUSED or PREPARING asks for focus and plays. Each branch logs a VIEW_ITEM
     * analytics event first.
     */
    fun playPause() {
        notificationManager?.createNotification()

        if (playingTrack != null) {
            notificationManager?.updateNotification(playingTrack)
            when (state) {
                PlaybackState.STOPPED -> {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Playing Track!")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Playback")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT, "track-" + playingTrack?.id)
                    FirebaseAnalytics.getInstance(baseContext).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    play(playingTrack)
                }
                PlaybackState.PLAYING -> {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Pausing Track Playback!")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Playback")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT, "track-" + playingTrack?.id)
                    FirebaseAnalytics.getInstance(baseContext).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    player?.pause()
                    state = PlaybackState.PAUSED
                }
                else -> {
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Resuming Track Playback!")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Playback")
                    bundle.putString(FirebaseAnalytics.Param.CONTENT, "track-" + playingTrack?.id)
                    FirebaseAnalytics.getInstance(baseContext).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    getAudioFocus()
                    player?.play()
                    state = PlaybackState.PLAYING
                }
            }
        } else {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Current Track is NULL!")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Playback")
            FirebaseAnalytics.getInstance(baseContext).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
        }
    }

    /**
     * With the default false only the player stops and state is unchanged; true also tears down
     * through close and ends the service.
     */
    fun stop(stopService: Boolean = false) {
        player?.stop()
        if (stopService) {
            close()
            stopSelf()
        }
    }

    fun close() {
        // play() registers the receiver again, so headphone unplug pauses the next track.
        unregisterAudioNoisyReceiver()
        // Calls stop with its default false, so close does not call itself again through stop.
        stop()
        state = PlaybackState.STOPPED
        notificationManager?.destroyNotification()
        Crashlytics.log("service should have stopped now", fileName, "close")
    }


    /**
     * Steps run in this order: load, optional seek, optional play, speed, then state. Example:
     * play(track, 90) seeks to 90.0 before play and tells the player not to pause after the seek.
     * play(track, 0) skips the seek. With justLoad true the track is loaded without playing, yet
     * state is still set to PREPARING, a state the notification's play/pause action ignores.
     */
    @JvmOverloads
    fun play(track: Track?, startPoint: Int = 0, justLoad: Boolean = false) {
        registerAudioNoisyReceiver()
        playingTrack = track
        notificationManager?.createNotification()
        notificationManager?.updateNotification(track)
        player?.load(track)
        if (startPoint != 0) {
            player?.seek(startPoint.toDouble())
            player?.pauseAfterSeek(false)
        }
        if (!justLoad) {
            getAudioFocus()
            player?.play()
        }
        // The speed from GlobalData is applied again after each load.
        changePlaySpeed(java.lang.Float.valueOf(GlobalData.speedRate))
        state = PlaybackState.PREPARING
    }

    fun changePlaySpeed(rate: Float) {
        player?.setPlaybackRate(rate)
    }

    /**
     * Get audio focus
     */
    private fun getAudioFocus() {
        val audioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(afChangeListener)
                    .build()
            )
        } else {
            audioManager.requestAudioFocus(

                    AudioManager.OnAudioFocusChangeListener { focusChange ->
                        when (focusChange) {
                            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                                // Pause for now and resume once focus comes back.
                                if (state == PlaybackState.PLAYING) {
                                    player?.pause()
                                    state = PlaybackState.PAUSED
                                    shouldPlay = true
                                }
                            }
                            // Unlike afChangeListener, this older-API path keeps focus after a
                            // permanent loss.
                            AudioManager.AUDIOFOCUS_LOSS -> {
                                // Pause without resuming later.
                                if (state == PlaybackState.PLAYING) {
                                    player?.pause()
                                    state = PlaybackState.PAUSED
                                    shouldPlay = false
                                }
                            }
                            AudioManager.AUDIOFOCUS_GAIN -> {
                                // playPause from PAUSED takes its resume branch, which requests
                                // focus again, plays and sets PLAYING before shouldPlay is
                                // cleared.
                                if (state == PlaybackState.PAUSED && shouldPlay) {
                                    playPause()
                                    shouldPlay = false
                                }
                            }
                        }

                    }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

        }

    }

    fun registerServiceListener(listener: PlaybackServiceListener) {
        // Duplicates are found with the listener's equals, so registering the same listener twice
        // leaves a single entry.
        if (!listeners.contains(listener))
            listeners.add(listener)
    }

    fun unRegisterServiceListener(listener: PlaybackServiceListener) {
        // Removing a listener that was never registered is a no-op.
        listeners.remove(listener)
    }

}
