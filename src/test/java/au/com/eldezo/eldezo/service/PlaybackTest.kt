/*
 * Robolectric tests that drive playback end to end: through the main activity's album lists and
 * sliding player panel, the hosted PlaybackService, its notification, audio focus and the JPPlayer
 * view, checking results against what the stub server recorded. playFirstTrackOfAnAlbum is the
 * setup most tests share: it signs in, waits for the album to reach CachedData, registers the
 * album's media with the shadow media player, and taps the first track until the service reports
 * PLAYING. Timed work advances when idleFor or drawFrames runs the main looper forward.
 */
package au.com.eldezo.eldezo.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import au.com.eldezo.eldezo.AppTestRunner
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.fragments.AlbumFragment
import au.com.eldezo.eldezo.hostedServices
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.service.PlaybackService.PlaybackState
import au.com.eldezo.eldezo.signIn
import au.com.eldezo.eldezo.utils.DateUtil
import au.com.eldezo.eldezo.utils.JPPlayer
import au.com.eldezo.eldezo.waitUntil

import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.time.Duration

import stubserver.StubServer

@RunWith(AppTestRunner::class)
class PlaybackTest {

    /**
     * This is re-read from hostedServices on every access, so each use sees whichever
     * PlaybackService is hosted at that moment; the cast throws if none is hosted yet.
     */
    private val service get() = hostedServices[PlaybackService::class.java] as PlaybackService

    /** Robolectric's media player plays only what it is told about: each track, audio or video, lasts a minute. */
    private fun registerMedia(tracks: List<Track>) = tracks.forEach {
        // Each track is registered under both its low-quality MP3 URL and its HLS playlist URL, so
        // either source can be prepared.
        for (url in listOf("https://s3-ap-southeast-2.amazonaws.com/sample-audio/low-${it.fileName}.mp3", "https://media.example/${it.fileName}/${it.fileName}.m3u8")) {
            // MediaInfo takes a duration of 60,000 ms and a preparation delay of 0 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
    }

    /**
     * This advances the main looper's clock by the given seconds, running every task that falls
     * due in that span.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Signs in, opens the album (101, audio, unless told) and taps its first track. */
    private fun playFirstTrackOfAnAlbum(albumID: Int = 101): Pair<MainActivity, List<Track>> {
        signIn("player@example.com")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The album arrives after sign-in and activity start, so the test polls the cache instead
        // of reading it at once.
        waitUntil { CachedData.getAlbumWithID(albumID) != null }
        val tracks = CachedData.getAlbumWithID(albumID)!!.tracks!!
        // The media is registered before the tap so that the service's player can prepare the
        // first track's URL.
        registerMedia(tracks)
        activity.openAlbum(albumID.toString())
        var list: RecyclerView? = null
        // This polls until the AlbumFragment exists, its view holds the track list and position 0
        // is bound. The list is kept in a var so the click below can reuse it.
        waitUntil {
            list = activity.supportFragmentManager.fragments.filterIsInstance<AlbumFragment>().firstOrNull()
                    ?.view?.findViewById(R.id.tracksListRecyclerView)
            list?.findViewHolderForAdapterPosition(0) != null
        }
        list!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.track_item_parent).performClick()
        // Playback starts asynchronously after the tap. Returning only once the service is PLAYING
        // lets each caller assert from a playing state.
        waitUntil { service.state == PlaybackState.PLAYING }
        return activity to tracks
    }

    @Test
    fun aTrackPlaysPostsItsProgressAndNextFollowsTheAlbum() {
        val (activity, tracks) = playFirstTrackOfAnAlbum()
        assertEquals(tracks[0].id, service.playingTrack?.id)
        waitUntil { StubServer.playCount(tracks[0].id!!) == 1 }

        // Eleven seconds of looper time must yield exactly two progress posts for this track, at
        // 5.468 and 10.468, five seconds apart. The posts are filtered by model_id so that posts
        // for other tracks do not change the count.
        idleFor(11)
        waitUntil { StubServer.progressPosts().count { it["model_id"].asInt == tracks[0].id } == 2 }
        assertEquals(setOf("5.468", "10.468"), StubServer.progressPosts().filter { it["model_id"].asInt == tracks[0].id }.map { it["progress"].asString }.toSet())

        // Next moves to the album's second track synchronously, so the check follows the click
        // without waiting.
        activity.findViewById<View>(R.id.closedPanelNextImageView).performClick()
        assertEquals(tracks[1].id, service.playingTrack?.id)

        // Tapped in the player's list, a track resumes from the progress the server kept.
        val playerTracks = activity.findViewById<RecyclerView>(R.id.playerRecyclerView)
        waitUntil { playerTracks.findViewHolderForAdapterPosition(0) != null }
        // Position 0 of the player's list is the first track, so this tap returns to tracks[0].
        playerTracks.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.track_item_parent).performClick()
        waitUntil { service.playingTrack?.id == tracks[0].id && service.state == PlaybackState.PLAYING }
        // The last progress kept for the first track was 10.468, which lies within the 1.0
        // tolerance of 10.
        assertEquals(10.0, service.player!!.position, 1.0)
    }

    /** As a device does: frames are drawn while the panel moves. */
    private fun drawFrames(activity: Activity) = repeat(60) {
        // Each pass advances 16 ms, about one frame at 60 Hz, so 60 passes cover roughly a second
        // of animation. Each pass then draws the whole decor view into a fresh bitmap.
        val window = activity.window.decorView
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        window.draw(Canvas(Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun whileATrackPlaysAnOpenedAlbumShowsItsFilesAndStartsFromItsImage() {
        val (activity, tracks) = playFirstTrackOfAnAlbum()
        // Album 102 is read from the cache without waiting, so this relies on it already being
        // cached. Its media must be registered before its tracks can play.
        registerMedia(CachedData.getAlbumWithID(102)!!.tracks!!)
        // Frames are drawn before and after opening so that the panel's slide can finish before
        // its state is checked.
        drawFrames(activity)
        activity.openAlbum("102")
        drawFrames(activity)
        // Opening another album while a track plays expands the player panel to show that album.
        assertEquals(PanelState.EXPANDED, activity.findViewById<SlidingUpPanelLayout>(R.id.mainSlidingLayout).panelState)
        assertTrue(activity.findViewById<View>(R.id.playerDownloadableFilesHeaderTextView).isShown)
        val url = "https://media.example/files/workbook-102.pdf"
        val file = activity.findViewById<RecyclerView>(R.id.playerFilesListRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        file.findViewById<View>(R.id.file_download_button).performClick()
        // The download button starts a VIEW intent whose data is the file's URL.
        assertEquals(Intent.ACTION_VIEW to url, shadowOf(activity).nextStartedActivity.let { it.action to it.dataString })
        file.findViewById<View>(R.id.file_share_button).performClick()
        // The started intent carries the actual send intent in EXTRA_INTENT, as a chooser intent
        // does, so that inner intent is unwrapped and checked.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", url), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))

        // Collapsing brings the playing album back; opened again, a tap on its image starts it.
        activity.onPlayerMinimize()
        drawFrames(activity)
        val playerTracks = activity.findViewById<RecyclerView>(R.id.playerRecyclerView)
        // After collapsing, the player's list again shows the playing album, led by its first
        // track.
        assertEquals(tracks[0].title, playerTracks.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.track_title).text)
        activity.openAlbum("102")
        activity.findViewById<View>(R.id.playerAlbumImageView).performClick()
        waitUntil { service.playingTrack?.id == 1021 && service.state == PlaybackState.PLAYING }
    }

    @Test
    fun thePanelExpandsAndMinimizesAndAVideoGoesFullscreenAndBack() {
        val (activity, _) = playFirstTrackOfAnAlbum(103)
        val panel = activity.findViewById<SlidingUpPanelLayout>(R.id.mainSlidingLayout)
        val player = activity.findViewById<JPPlayer>(R.id.playerJPPlayer)
        fun drawFrames() = drawFrames(activity)

        activity.findViewById<View>(R.id.closedPlaybackControlsRelativeLayout).performClick()
        drawFrames()
        assertEquals(PanelState.EXPANDED, panel.panelState)
        // The button shows what a tap does next.
        val playPause = player.findViewById<ImageButton>(R.id.playerPlay)
        playPause.performClick()
        drawFrames()
        // After a pause the button shows the play icon, and after resuming it shows the pause
        // icon; the resource ID is read from the drawable's shadow.
        assertEquals(PlaybackState.PAUSED to R.drawable.ic_player_play, service.state to shadowOf(playPause.drawable).createdFromResId)
        playPause.performClick()
        drawFrames()
        assertEquals(PlaybackState.PLAYING to R.drawable.ic_player_pause, service.state to shadowOf(playPause.drawable).createdFromResId)
        player.findViewById<View>(R.id.playerMinimize).performClick()
        drawFrames()
        assertEquals(PanelState.COLLAPSED, panel.panelState)

        activity.findViewById<View>(R.id.closedPlaybackControlsRelativeLayout).performClick()
        drawFrames()
        player.findViewById<View>(R.id.playerFullscreenButton).performClick()
        drawFrames()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // Fullscreen moves the player view itself into the window's content view, where it fills
        // the whole width and height while playback continues.
        assertTrue(player.isAttachedToWindow && player.parent === content)
        assertEquals(content.width to content.height, player.width to player.height)
        assertEquals(PlaybackState.PLAYING, service.state)
        player.findViewById<View>(R.id.playerFullscreenButton).performClick()
        // A second tap returns the same view to its container in the panel. The parent is checked
        // at once, without drawing frames.
        assertTrue(player.parent === activity.findViewById<ViewGroup>(R.id.playerContainerFrameLayout))
    }

    @Test
    fun notificationButtonsReachThePlaybackService() {
        val (_, tracks) = playFirstTrackOfAnAlbum()
        val app = RuntimeEnvironment.getApplication()
        // single() requires exactly one notification to have been posted.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // FLAG_NO_CLEAR keeps the user from clearing the notification while it is posted.
        assertTrue(notification.flags and Notification.FLAG_NO_CLEAR != 0)
        // The expanded RemoteViews are inflated into a throwaway FrameLayout so that their buttons
        // become real views that can be clicked.
        val buttons = notification.bigContentView.apply(app, FrameLayout(app))

        // The host hands each service start the button makes to the running service.
        fun press(button: Int) {
            // Clearing first makes nextStartedService the intent this click produced. Robolectric
            // records started services instead of delivering them, so onStartCommand is called by
            // hand.
            shadowOf(app).clearStartedServices()
            buttons.findViewById<View>(button).performClick()
            service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        }

        press(R.id.notification_play_pause)
        assertEquals(PlaybackState.PAUSED, service.state)
        press(R.id.notification_play_pause)
        assertEquals(PlaybackState.PLAYING, service.state)
        press(R.id.notification_next)
        assertEquals(tracks[1].id, service.playingTrack?.id)
        press(R.id.notification_previous)
        assertEquals(tracks[0].id, service.playingTrack?.id)
        shadowOf(app).clearStartedServices()
        // The content intent also goes through the service, which then opens MainActivity.
        notification.contentIntent.send()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        press(R.id.notification_dismiss)
        assertEquals(PlaybackState.STOPPED, service.state)
        assertTrue(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isEmpty())
        // restarted by the system after its process was killed: no intent
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, 2))
    }

    @Test
    fun playbackPausesOnFocusLossAndNoise() {
        playFirstTrackOfAnAlbum()
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The last focus request is kept so that its listener can be called, as the system would
        // call it, on a loss of focus.
        val lost = shadowOf(audioManager).lastAudioFocusRequest
        lost.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(PlaybackState.PAUSED, service.state)

        service.playPause()
        assertEquals(PlaybackState.PLAYING, service.state)
        // Resuming requests audio focus again, so the latest request is a new object.
        assertNotSame(lost, shadowOf(audioManager).lastAudioFocusRequest)
        // The becoming-noisy broadcast must also pause playback; one second of looper time lets
        // the receiver run.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        idleFor(1)
        assertEquals(PlaybackState.PAUSED, service.state)
    }

    @Test
    fun playerSkipsThirtySecondsWithinTheTrackAndDefersSeeksUntilReady() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val player = JPPlayer(activity, null)
        val track = Track().apply { id = 1; fileName = "skip"; length = "1:00" }
        registerMedia(listOf(track))
        player.load(track)
        // The seek is issued right after load, before the media is prepared. A position of 20 one
        // second later shows the seek was held and applied once the media was ready.
        player.seek(20.0)
        idleFor(1)
        assertEquals(20.0, player.position, 0.5)

        // Rewinding from 20 would reach -10, so the position stops at 0.
        player.findViewById<View>(R.id.playerRewind).performClick()
        idleFor(1)
        assertEquals(0.0, player.position, 0.5)
        player.seek(45.0)
        idleFor(1)
        // Going forward from 45 would reach 75, past the one-minute length, so the position stops
        // at 60.
        player.findViewById<View>(R.id.playerForward).performClick()
        idleFor(1)
        assertEquals(60.0, player.position, 0.5)
    }

    @Test
    fun controlsShowAgainAfterHidingAndADetachedPlayerStopsItsTimer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Threads are snapshotted before and after construction. Exactly one new thread with a
        // java.util.Timer-style name must appear.
        val before = Thread.getAllStackTraces().keys
        val player = JPPlayer(activity, null)
        val timer = (Thread.getAllStackTraces().keys - before).single { it.name.startsWith("Timer") }
        activity.setContentView(player)
        player.hideControls()
        player.showControls()
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.playerControlsContainer).visibility)
        // Replacing the content view detaches the player, after which its timer thread must end.
        activity.setContentView(View(activity))
        waitUntil { !timer.isAlive }
    }

    @Test
    fun trackLengthsReadAsSeconds() {
        // "12:34" gives 12 × 60 + 34 = 754, and "1:02:03" gives 3600 + 2 × 60 + 3 = 3723. Text
        // that does not parse and a missing length both give 0.
        assertEquals(754L, DateUtil.getTrackDuration(Track().apply { length = "12:34" }))
        assertEquals(3723L, DateUtil.getTrackDuration(Track().apply { length = "1:02:03" }))
        assertEquals(0L, DateUtil.getTrackDuration(Track().apply { length = "soon" }))
        assertEquals(0L, DateUtil.getTrackDuration(Track()))
    }
}
