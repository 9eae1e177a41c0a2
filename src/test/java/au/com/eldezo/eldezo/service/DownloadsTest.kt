/*
 * Tests downloads end to end: DownloadService hosted by the test runner, the audio and HLS file
 * downloaders, the Realm rows kept for downloaded albums, and the screens that start, list and
 * remove downloads. setUp signs in, grants storage permission and takes the hosted service. The
 * helpers start MainActivity and wait for its data, open album screens, tap list rows, count
 * stored Realm rows and switch the network type. Most tests tap a download and then poll
 * CachedData state such as downloadStatus and isDownloaded, because downloads finish on other
 * threads.
 */
package au.com.eldezo.eldezo.service

import android.Manifest
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import au.com.eldezo.eldezo.AppTestRunner
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.apis.RequestManager
import au.com.eldezo.eldezo.fragments.AlbumFragment
import au.com.eldezo.eldezo.fragments.DownloadedAlbumFragment
import au.com.eldezo.eldezo.fragments.NewSectionFragment
import au.com.eldezo.eldezo.fragments.TabFragment
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.models.realm.RealmAlbum
import au.com.eldezo.eldezo.models.realm.RealmTrack
import au.com.eldezo.eldezo.receivers.WifiStateChangeReceiver
import au.com.eldezo.eldezo.hostServices
import au.com.eldezo.eldezo.hostedServices
import au.com.eldezo.eldezo.signIn
import au.com.eldezo.eldezo.utils.AudioDownloader
import au.com.eldezo.eldezo.utils.HLSDownloader
import au.com.eldezo.eldezo.utils.PreferencesHelper
import au.com.eldezo.eldezo.waitUntil

import com.google.android.material.bottomnavigation.BottomNavigationView

import io.realm.Realm

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

import stubserver.Media
import stubserver.StubServer

import java.io.File
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(AppTestRunner::class)
class DownloadsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var downloads: DownloadService

    @Before
    fun setUp() {
        signIn("downloads@example.com")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The service is taken from the runner's hosted services rather than built here, so
        // startDownload acts on that instance.
        downloads = hostedServices[DownloadService::class.java] as DownloadService
    }

    /**
     * Runs even when a test fails, so media t1011 is never left broken for a later test.
     */
    @After
    fun tearDown() = StubServer.setMediaBroken("t1011", false)

    private fun network(type: Int?) {
        // A null type clears the active network, leaving the app offline; any other type becomes a
        // connected network of that type.
        val info = type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
    }

    /**
     * Advances the main looper by 100 ms so that posted UI work, such as fragment transactions and
     * layout, runs.
     */
    private fun idleFrames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun startMain(online: Boolean = true): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Offline, the newest albums never load, so only the Realm data is awaited.
        waitUntil { (CachedData.newAlbumsLoaded || !online) && CachedData.realmDataLoaded }
        return controller
    }

    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.mainFragmentContainer)

    private fun openAlbum(main: MainActivity, id: Int): AlbumFragment {
        main.openAlbum(id.toString())
        idleFrames()
        // The cast fails the test if the fragment now in the main container is not an album
        // screen.
        val fragment = shown(main) as AlbumFragment
        waitUntil { fragment.isResumed }
        return fragment
    }

    private fun row(list: RecyclerView, position: Int, id: Int): View {
        idleFrames()
        // Idling first lets the list lay out, so the view holder at that position exists.
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
    }

    private fun tapAlbumDownload(fragment: AlbumFragment) = fragment.requireView().findViewById<View>(R.id.albumDownloadButton).performClick()

    /**
     * Counts the album's row plus its track rows; album 101, with tracks t1011 and t1012, gives 3.
     */
    private fun storedRows(albumID: Long) = Realm.getDefaultInstance().where(RealmAlbum::class.java).equalTo("id", albumID).findAll().size +
            Realm.getDefaultInstance().where(RealmTrack::class.java).equalTo("album_id", albumID).findAll().size

    /** The receiver waits 5 s on its own thread before binding: wake that thread instead of waiting. */
    private fun broadcastConnectivityChange() {
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Threads are matched by any stack frame whose class name starts with the receiver's,
        // which takes in its inner classes; polling ends once at least one has been interrupted.
        waitUntil {
            Thread.getAllStackTraces().filter { (_, frames) -> frames.any { it.className.startsWith(WifiStateChangeReceiver::class.java.name) } }
                    .keys.onEach { it.interrupt() }.isNotEmpty()
        }
    }

    private fun downloadAlbum(fragment: AlbumFragment, id: Int): AlbumFragment {
        waitUntil { fragment.isResumed }
        tapAlbumDownload(fragment)
        val album = CachedData.getAlbumWithID(id)!!
        // Waits for both the status and membership in downloadedAlbums, so the caller sees a fully
        // listed download.
        waitUntil { album.downloadStatus == "downloaded" && CachedData.downloadedAlbums.contains(album) }
        return fragment
    }

    @Test
    fun anAudioAlbumAndAVideoTrackDownloadToFiles() {
        val main = startMain().get()
        val audio = downloadAlbum(openAlbum(main, 101), 101)
        // Each audio track is written under filesDir by its file name, and each must be non-empty.
        listOf("t1011", "t1012").forEach { assertTrue(File(app.filesDir, it).length() > 0) }
        assertEquals(app.getString(R.string.downloaded), audio.requireView().findViewById<TextView>(R.id.downloadTextView).text)

        val video = openAlbum(main, 103)
        // Downloads only the first track of video album 103, from its row's button.
        row(video.requireView().findViewById(R.id.tracksListRecyclerView), 0, R.id.downloadButton).performClick()
        val track = CachedData.getAlbumWithID(103)!!.tracks!![0]
        waitUntil { track.isDownloaded }
        // Each segment of the high variant must equal the stub's bytes and be saved as high-n.ts
        // in a folder named after the file.
        for (n in 0 until Media.SEGMENTS) {
            assertArrayEquals(Media.segment("v1031", "high", n), File(app.filesDir, "v1031/high-$n.ts").readBytes())
        }
        // A single-track download stores exactly one track row for the album.
        assertEquals(1, Realm.getDefaultInstance().where(RealmTrack::class.java).equalTo("album_id", 103L).findAll().size)
    }

    /** The downloaded tab of the library, shown; the main screen must be showing the tabs. */
    private fun downloadedList(main: MainActivity): RecyclerView {
        // Page 1 of the view pager is the downloaded tab.
        val tabs = shown(main) as TabFragment
        tabs.requireView().findViewById<ViewPager>(R.id.tabsViewPager).currentItem = 1
        idleFrames()
        return tabs.childFragmentManager.fragments.filterIsInstance<DownloadedAlbumFragment>().single()
                .requireView().findViewById(R.id.libraryAlbumsRecyclerView)
    }

    @Test
    fun aDownloadedAlbumIsKeptAcrossARestartAndPlaysOffline() {
        // album 134 is older than the newest albums the main screen loads: only a search or the downloads bring it
        val first = startMain()
        // The id is set before the pull so that the activity opens album 134 once the search-style
        // load finishes.
        first.get().idOfAlbumToOpen = 134
        first.get().apiClient!!.pullAlbum(134, "albumLoadedFromSearch")
        waitUntil { shown(first.get()) is AlbumFragment }
        downloadAlbum(shown(first.get()) as AlbumFragment, 134)
        first.get().onBackPressed()
        // online, a downloaded album is checked against the server before it opens
        row(downloadedList(first.get()), 0, R.id.album_item_parent).performClick()
        // Opening must wait until 134 is recorded as verified and the album screen is shown.
        waitUntil { CachedData.verifiedDownloadedAlbumIDs.contains(134) && shown(first.get()) is AlbumFragment }
        // The first activity is taken fully down before the restart below.
        first.pause().stop().destroy()

        // a new process without network: nothing in memory, the store read back from its file
        CachedData.clear()
        // Realm and the hosted services are set up again after CachedData has been emptied.
        Realm.init(app)
        hostServices()
        // START_STICKY asks Android to restart the service if it is killed; it is checked with a
        // null intent, which is how such a restart delivers it.
        assertEquals(Service.START_STICKY, (hostedServices[DownloadService::class.java] as Service).onStartCommand(null, 0, 1))
        network(null)
        // With no endpoints and no network, the list below must be built from Realm alone.
        RequestManager.endpoints = null // the portal is out of reach
        val main = startMain(online = false).get()
        val list = downloadedList(main)
        assertEquals("Buyer Follow Up", (row(list, 0, R.id.album_title) as TextView).text)

        row(list, 0, R.id.album_item_parent).performClick()
        idleFrames()
        val album = shown(main) as AlbumFragment
        val sources = ArrayList<DataSource>()
        // Records each data source handed to the media player and reports a 5000 ms duration, so
        // preparation can finish.
        ShadowMediaPlayer.setMediaInfoProvider { sources.add(it); ShadowMediaPlayer.MediaInfo(5000, 0) }
        row(album.requireView().findViewById(R.id.tracksListRecyclerView), 0, R.id.track_item_parent).performClick()
        waitUntil { sources.isNotEmpty() }
        // Offline playback must use the local file t1341 in filesDir.
        assertEquals(DataSource.toDataSource(File(app.filesDir, "t1341").path), sources.last())

        // and it can be removed offline
        main.onBackPressed()
        // Tapping the downloaded marker deletes the album: no rows remain and the list empties.
        row(downloadedList(main), 0, R.id.album_downloaded).performClick()
        idleFrames()
        assertEquals(0, storedRows(134))
        assertEquals(0, downloadedList(main).adapter!!.itemCount)
    }

    @Test
    fun wifiOnlyDownloadsWaitForAWifiBroadcast() {
        // With this preference set to 1, downloads wait for WiFi.
        PreferencesHelper().putString("keyDownloadOverWifi", "1")
        val main = startMain().get()
        val video = openAlbum(main, 103)
        row(video.requireView().findViewById(R.id.tracksListRecyclerView), 1, R.id.downloadButton).performClick()
        val track = CachedData.getAlbumWithID(103)!!.tracks!![1]
        // on mobile data the track stays queued: nothing has started
        assertEquals("downloading", track.downloadStatus)
        assertEquals(-1L, PreferencesHelper().getLong("keyCurrentDownloadingTrack"))

        network(ConnectivityManager.TYPE_WIFI)
        // The download runs only after the network switches to WiFi and the broadcast is
        // delivered.
        broadcastConnectivityChange()
        waitUntil { track.isDownloaded }
        assertTrue(File(app.filesDir, "v1032/high-3.ts").exists())
        // After the download, no service connection opened by the receiver may still be bound.
        assertTrue(shadowOf(app).boundServiceConnections.none { it.javaClass.name.startsWith(WifiStateChangeReceiver::class.java.name) })
    }

    @Test
    fun albumProgressSumsEqualSharesOfTheTracksBeingDownloaded() {
        val main = startMain().get()
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.navigation_new
        idleFrames()
        val newest = shown(main) as NewSectionFragment
        val album = CachedData.getAlbumWithID(102)!!
        // Destructures the album's first three tracks: one already done, one in progress and one
        // queued.
        val (done, current, next) = album.tracks!!
        done.isDownloaded = true
        done.downloadStatus = "downloaded"
        current.downloadStatus = "downloading"
        next.downloadStatus = "downloading"

        // With three tracks counted, each share is 100/3 = 33; the finished track gives 33 and the
        // one at 50% gives 33 × 50 / 100 = 16 after integer division, so 49.
        newest.onDownloadProgressUpdate(album, 50)
        assertEquals(33 + 16, album.downloadProgress)

        // With next no longer downloading, only two tracks count, with shares of 50: 50 + 25 gives
        // 75.
        next.downloadStatus = "none"
        newest.onDownloadProgressUpdate(album, 50)
        assertEquals(50 + 25, album.downloadProgress)
    }

    @Test
    fun aMasterPlaylistDownloadsItsHighestBandwidthVariant() {
        val reported = ArrayList<String>()
        var cancelling: HLSDownloader? = null
        val listener = object : AudioDownloader.DownloadListener {
            override fun onTrackDownloadComplete(downloadedTrack: Track?) { reported.add("complete") }
            override fun onTrackDownloadFail(track: Track?) { reported.add("fail") }
            // Records each progress value and cancels the downloader once cancelling is set, which
            // happens only in the second run.
            override fun onDownloadProgressUpdate(track: Track?, progress: Int) { reported.add("$progress"); cancelling?.cancel() }
        }
        val track = Track().apply { id = 1032; fileName = "v1032"; downloadUrl = "https://video-cdn.example/v1032/v1032.m3u8" }
        // The stub serves a master playlist; the highest-bandwidth variant, high, is expected to
        // be fetched, and low segments are never written.
        HLSDownloader(track, listener, app).download()
        waitUntil { "complete" in reported || "fail" in reported }

        // The four segments report 25, 50, 75 and 100, and then the download completes.
        assertEquals(listOf("25", "50", "75", "100", "complete"), reported)
        val dir = File(app.filesDir, "v1032")
        // The saved playlist must refer to the local segment names.
        assertTrue(File(dir, "v1032.m3u8").readText().contains("high-0.ts"))
        for (n in 0 until Media.SEGMENTS) {
            assertArrayEquals(Media.segment("v1032", "high", n), File(dir, "high-$n.ts").readBytes())
            assertFalse(File(dir, "low-$n.ts").exists())
        }

        // cancelled as its first segment lands, no other segment is reported
        reported.clear()
        // This run is expected to stop at its first progress report.
        cancelling = HLSDownloader(track, listener, app).apply { download() }
        waitUntil { reported.isNotEmpty() }
        var drained = false
        // Waiting for a task posted to AsyncTask's serial executor lets the work already queued
        // there finish before the check.
        AsyncTask.SERIAL_EXECUTOR.execute { drained = true }
        waitUntil { drained }
        assertEquals(listOf("25"), reported)
    }

    @Test
    fun eachSegmentTakesTheKeyBeforeItAndAnyFailureFailsTheTrack() {
        // Builds a local HLS stream in the cache dir: two segments made from the same 100 plain
        // bytes, each AES-CBC encrypted with its own 16-byte key file.
        val dir = File(app.cacheDir, "hls").apply { mkdirs() }
        val plain = ByteArray(100) { it.toByte() }
        for (k in 1..2) {
            val key = ByteArray(16) { k.toByte() }
            File(dir, "k$k").writeBytes(key)
            File(dir, "s$k.ts").writeBytes(Cipher.getInstance("AES/CBC/PKCS5Padding")
                    .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16))) }.doFinal(plain))
        }
        val playlist = File(dir, "hls.m3u8")
        // Runs one download of the file-URL playlist and returns complete or fail.
        fun download(): String {
            var result = ""
            val listener = object : AudioDownloader.DownloadListener {
                override fun onTrackDownloadComplete(downloadedTrack: Track?) { result = "complete" }
                override fun onTrackDownloadFail(track: Track?) { result = "fail" }
                override fun onDownloadProgressUpdate(track: Track?, progress: Int) {}
            }
            HLSDownloader(Track().apply { fileName = "hls"; downloadUrl = playlist.toURI().toString() }, listener, app).download()
            waitUntil { result != "" }
            return result
        }
        // Each segment follows its own key tag, so s1 must be decrypted with k1 and s2 with k2,
        // using the tag's IV, the same one used to encrypt.
        val key = "#EXT-X-KEY:METHOD=AES-128,IV=0x0,URI="
        playlist.writeText("$key\"k1\"\ns1.ts\n$key\"k2\"\ns2.ts\n")
        assertEquals("complete", download())
        // The saved segments must hold the decrypted plain bytes.
        for (k in 1..2) assertArrayEquals(plain, File(app.filesDir, "hls/s$k.ts").readBytes())

        // a segment failing before the last one, or a playlist that can't be read
        playlist.writeText("gone.ts\ns1.ts\n")
        // gone.ts doesn't exist, so the first segment fails and the whole track fails, even though
        // s1.ts would succeed.
        assertEquals("fail", download())
        playlist.delete()
        // With the playlist file deleted, the download fails as well.
        assertEquals("fail", download())
    }

    @Test
    fun cancelAndDeleteClearTheStoredRows() {
        PreferencesHelper().putString("keyDownloadOverWifi", "1")
        val main = startMain().get()
        val fragment = openAlbum(main, 101)
        val album = CachedData.getAlbumWithID(101)!!

        // cancel while queued
        tapAlbumDownload(fragment)
        // A tap queues the album at once: while the download waits for WiFi, the album row and
        // both track rows are already stored.
        assertEquals(3, storedRows(101))
        tapAlbumDownload(fragment)
        // A second tap cancels the queued album, removing every row and resetting its status.
        assertEquals(0, storedRows(101))
        assertEquals("none", album.downloadStatus)
        network(ConnectivityManager.TYPE_WIFI)
        // Starting the service on WiFi afterwards finds nothing queued.
        downloads.startDownload()
        assertEquals(-1L, PreferencesHelper().getLong("keyCurrentDownloadingTrack"))

        // delete once downloaded, then download again; the wake lock lasts the download
        tapAlbumDownload(fragment)
        // The one-second sleep gives the download time to start, at which point the wake lock must
        // be held.
        SystemClock.sleep(1000)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        waitUntil { album.downloadStatus == "downloaded" }
        val size = File(app.filesDir, "t1011").length()
        // Tapping a downloaded album deletes it, its rows and its entry in downloadedAlbums.
        tapAlbumDownload(fragment)
        assertEquals(0, storedRows(101))
        assertFalse(CachedData.downloadedAlbums.contains(album))
        tapAlbumDownload(fragment)
        waitUntil { album.downloadStatus == "downloaded" }
        // The download after the deletion must write a t1011 file of the same size.
        assertEquals(size, File(app.filesDir, "t1011").length())
    }

    @Test
    fun aFailedDownloadIsReportedAndARetryDownloads() {
        StubServer.setMediaBroken("t1011", true)
        val main = startMain().get()
        val fragment = openAlbum(main, 101)
        val album = CachedData.getAlbumWithID(101)!!
        tapAlbumDownload(fragment)
        // The failure must show the download-failed toast, reset the status to none and leave no
        // stored rows.
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_download_failed) }
        assertEquals("none", album.downloadStatus)
        assertEquals(0, storedRows(101))

        StubServer.setMediaBroken("t1011", false)
        // The retry is made from a freshly opened album screen.
        tapAlbumDownload(openAlbum(main, 101))
        waitUntil { album.downloadStatus == "downloaded" }
        // After the retry, every track of the album is downloaded.
        assertNull(album.tracks!!.find { !it.isDownloaded })
    }
}
