/*
 * Downloads an HLS audio stream for a track into a folder under the app's files directory and
 * reports progress, completion or failure to a listener. FetchPlaylist reads the current playlist
 * URL in the background, saves a copy as "<outfile>.m3u8" and fills the shared playlist list. If
 * any line carries BANDWIDTH, handleResult switches url to the highest-bandwidth variant and
 * fetches again. Otherwise downloadAfterCrypto counts the segment lines and queues one task per
 * segment, with key changes queued between them. Each finished task bumps a shared counter, and
 * the last one decides the outcome; cancel stops the fetch and every queued segment task.
 */
package au.com.eldezo.eldezo.utils

import android.content.Context
import android.os.AsyncTask
import au.com.eldezo.eldezo.models.Track
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL
import kotlin.math.max

/**
 * The download URL is parsed at construction, so a malformed one reports failure to the listener
 * right away and leaves url null.
 */
class HLSDownloader(downloadTrack: Track, private val downloadListener: AudioDownloader.DownloadListener, private val context: Context) {
    /**
     * Number of segment URI lines (non-blank, not starting with "#"), fixed before any segment
     * task is queued; it is the divisor for progress.
     */
    private var totalChunksCount = 0
    /**
     * Raw lines of the most recently fetched playlist; cleared before a variant playlist is
     * fetched into it.
     */
    private val playlist: MutableList<String>
    private val currentTrack: Track
    /**
     * Current playlist URL; replaced by the chosen variant's URL after a master playlist and used
     * as the base for relative URIs.
     */
    private var url: URL?
    private var crypto: Crypto? = null
    /**
     * Kept only so cancel can reach the running fetch.
     */
    private var fetchTask: AsyncTask<String?, Void, Boolean>? = null
    private val downloadTasks = ArrayList<AsyncTask<Void, Int, String>>()
    /**
     * Touched only in onPostExecute, which runs on the main thread, so the increments do not race.
     */
    private var downloadedChunkCount = 0
    /**
     * First non-null chunk error; later errors are dropped.
     */
    private var chunkError: String? = null

    private val name = "HLSDownloader"

    init {
        playlist = ArrayList()
        currentTrack = downloadTrack
        url = constructDownloadUrl()
    }

    private fun constructDownloadUrl(): URL? {
        return try {
            URL(currentTrack.downloadUrl)
        } catch (e: MalformedURLException) {
            Crashlytics.recordError(e, name, "constructDownloadUrl")
            downloadListener.onTrackDownloadFail(currentTrack)
            null
        }
    }

    @Throws(IOException::class)
    private fun downloadAfterCrypto(outfile: String?, key: String?) {
        // The base keeps everything up to and including the last "/", so "a/b/list.m3u8" gives
        // "a/b/".
        val baseUrl = getBaseUrl(url)
        crypto = Crypto(baseUrl, key)
        // Counting happens before any task is queued. The chunk callbacks run on the main thread
        // after this method returns, so they always see the final total.
        for (line in playlist) {
            if (line.trim { it <= ' ' }.isNotEmpty() && !line.trim { it <= ' ' }.startsWith("#")) {
                totalChunksCount++
            }
        }
        for (line in playlist) {
            // A key line applies to the segments after it, so it runs on the serial executor that
            // runs the segment tasks, in playlist order between them.
            if (line.trim { it <= ' ' }.startsWith(EXT_X_KEY)) {
                AsyncTask.SERIAL_EXECUTOR.execute { crypto?.updateKeyString(line.trim { it <= ' ' }) }
            } else if (line.trim { it <= ' ' }.isNotEmpty() && !line.trim { it <= ' ' }.startsWith("#")) {
                var downloadUrl: URL?
                if (!line.trim { it <= ' ' }.startsWith("http")) {
                    val baseUrl = getBaseUrl(url)
                    downloadUrl = URL(baseUrl + line.trim { it <= ' ' })
                } else {
                    downloadUrl = URL(line.trim { it <= ' ' })
                }
                Crashlytics.log("trying to download from: $downloadUrl", name, "downloadAfterCrypto")
                // The segment is saved under its last path part, so "a/b/seg1.ts" is written as
                // "seg1.ts".
                val fileName = downloadUrl.toString().substring(downloadUrl.toString().lastIndexOf("/") + 1)
                downloadInternal(downloadUrl, outfile, fileName)
            }
        }
    }

    private fun downloadInternal(url: URL, outfile: String?, fileName: String) {
        // One 512-byte buffer per segment task, reused for every read of that segment.
        val data = ByteArray(512)
        downloadTasks += object : AsyncTask<Void, Int, String>() {
            @Deprecated("Deprecated in Java")
            override fun doInBackground(vararg voids: Void): String? {
                return try {
                    // Crypto is shared, and its key changes run on the same serial executor as
                    // these tasks. Each segment therefore decrypts with the key from the nearest
                    // preceding key line.
                    val inputStream: InputStream? = if (crypto != null && crypto!!.hasKey()) {
                        crypto?.wrapInputStream(url.openStream())
                    } else {
                        url.openStream()
                    }
                    // With an outfile, segments go into that folder under filesDir; without one,
                    // the name is taken from the URL path.
                    val output: FileOutputStream = if (outfile != null) {
                        Crashlytics.log("trying to create outputstream for $outfile", name, "downloadInternal")
                        val folder = File(context.filesDir, outfile)
                        folder.mkdir()
                        FileOutputStream(File(folder, fileName).path, false)
                    } else {
                        val filename = url.path.substring(url.path.lastIndexOf('/') + 1)
                        FileOutputStream(filename, false)
                    }
                    var bytesRead = 0
                    // Copying stops at end of stream or as soon as the task is cancelled.
                    while ((inputStream?.read(data) ?: 0).also { bytesRead = it } >= 0 && !isCancelled) {
                        output.write(data, 0, bytesRead)
                    }
                    if (inputStream != null) {
                        inputStream.close()
                    }
                    output.close()
                    // A null result means success; otherwise the error text is passed to
                    // onPostExecute.
                    null
                } catch (e: IOException) {
                    Crashlytics.recordError(e, name, "downloadInternal")
                    e.toString()
                }
            }

            override fun onPostExecute(error: String?) {
                downloadedChunkCount += 1
                // Example: 3 of 8 chunks done gives 3 / 8.0 * 100 = 37.5, truncated to 37.
                val percentage = ((downloadedChunkCount / totalChunksCount.toDouble()) * 100).toInt()
                downloadListener.onDownloadProgressUpdate(currentTrack, percentage)
                chunkError = chunkError ?: error
                // Completion or failure is reported once, when the last chunk finishes. Any
                // chunk's error makes it a failure.
                if (downloadedChunkCount == totalChunksCount) {
                    if (null != chunkError) {
                        Crashlytics.recordError(Throwable(chunkError), name, "onPostExecute")
                        downloadListener.onTrackDownloadFail(currentTrack)
                    } else {
                        downloadListener.onTrackDownloadComplete(currentTrack)
                    }
                }
            }
        }.execute()
    }

    private fun getBaseUrl(url: URL?): String {
        val urlString = url.toString()
        return urlString.substring(0, urlString.lastIndexOf('/') + 1)
    }

    private fun updateUrlForSubPlaylist(sub: String): URL? {
        val urlString: String = if (!sub.startsWith("http")) {
            getBaseUrl(url) + sub
        } else {
            sub
        }
        var subPlaylistUrl: URL? = null
        try {
            subPlaylistUrl = URL(urlString)
        } catch (e: MalformedURLException) {
            Crashlytics.recordError(e, name, "updateUrlForSubPlaylist")
        }
        return subPlaylistUrl
    }

    /**
     * Cancelling with interrupt lets the copy and parse loops stop at their isCancelled checks.
     */
    fun cancel() {
        fetchTask?.cancel(true)
        downloadTasks.forEach { it.cancel(true) }
    }

    fun download() {
        download(currentTrack.fileName, null)
    }

    /**
     * outfile names both the folder and the saved playlist copy; key is handed to Crypto.
     */
    fun download(outfile: String?, key: String?) {
        fetchTask = FetchPlaylist().execute(outfile, key)
    }

    /**
     * Fetches and parses a single playlist. A master playlist makes it start a fresh instance for
     * the chosen variant.
     */
    private inner class FetchPlaylist : AsyncTask<String?, Void, Boolean>() {
        private var isMaster = false
        private var maxRate: Long = 0
        private var maxRateIndex = 0
        private var outfile: String? = null
        private var key: String? = null
        private var failed = false

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg args: String?): Boolean {
            // A URL that failed to parse reaches here as null, and nothing is fetched.
            if (url == null) {
                return false
            }
            outfile = args[0]
            key = args[1]

            try {
                val inputStream = url?.openStream()
                val streamReader = inputStream?.let { InputStreamReader(it) }
                val reader = streamReader?.let { BufferedReader(it) }

                val dir = File(context.filesDir, outfile)
                dir.mkdir()
                val output = FileOutputStream(File(dir, "$outfile.m3u8").path, false)

                // Every line is stored and saved even after cancellation; only the bandwidth
                // parsing is skipped.
                reader?.lineSequence()?.forEachIndexed { index, line ->
                    playlist.add(line)

                    if (!isCancelled) {
                        // Once any line mentions BANDWIDTH, the whole playlist is treated as a
                        // master playlist.
                        if (line.contains(BANDWIDTH)) {
                            isMaster = true
                        }

                        if (isMaster) {
                            if (line.contains(BANDWIDTH)) {
                                try {
                                    // Adding 10 skips "BANDWIDTH=". For
                                    // "#EXT-X-STREAM-INF:BANDWIDTH=128000,CODECS=x" the value is
                                    // read up to the comma: 128000.
                                    val bandwidthIndex = line.lastIndexOf("$BANDWIDTH=") + 10
                                    var bandwidthEndIndex = line.indexOf(",", bandwidthIndex)
                                    // When no comma follows, as in the last attribute, the value
                                    // runs to the end of the line.
                                    if (bandwidthEndIndex < 0 || bandwidthEndIndex < bandwidthIndex) {
                                        bandwidthEndIndex = line.length
                                    }
                                    val bandwidth = line.substring(bandwidthIndex, bandwidthEndIndex).toLong()
                                    maxRate = max(bandwidth, maxRate)
                                    // The stream's URI is on the line after its BANDWIDTH line
                                    if (bandwidth == maxRate) {
                                        maxRateIndex = index + 1
                                    }
                                } catch (e: NumberFormatException) {
                                    Crashlytics.recordError(e, name, "FetchPlaylist doInBackground")
                                }
                            }
                        }
                    }

                    output.write(("$line\n").toByteArray(Charsets.UTF_8))
                }
                reader?.close()
                output.close()
            } catch (e: IOException) {
                Crashlytics.recordError(e, name, "FetchPlaylist doInBackground")
                failed = true
            }
            return isMaster
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(result: Boolean) {
            // A playlist that could not be read fails the track instead of downloading part of it.
            if (failed) downloadListener.onTrackDownloadFail(currentTrack) else handleResult(result)
        }

        protected fun handleResult(result: Boolean) {
            try {
                if (isMaster) {
                    // The variant URI is taken from the line after the best BANDWIDTH line. The
                    // refetch reuses outfile and key, and its saved copy overwrites the master's.
                    val updatedUrl = updateUrlForSubPlaylist(playlist[maxRateIndex])
                    if (null != updatedUrl) {
                        url = updatedUrl
                        playlist.clear()
                        fetchTask = FetchPlaylist().execute(outfile, key)
                    } else {
                        // If the variant URI cannot be parsed, segments are taken from the lines
                        // already read.
                        downloadAfterCrypto(outfile, key)
                    }
                } else {
                    downloadAfterCrypto(outfile, key)
                }
            } catch (e: IOException) {
                // An IOException here, such as a malformed segment URL, is recorded without a
                // listener callback.
                Crashlytics.recordError(e, name, "FetchPlaylist onPostExecute")
            }
        }
    }

    companion object {
        private const val EXT_X_KEY = "#EXT-X-KEY"
        private const val BANDWIDTH = "BANDWIDTH"
    }
}
