/*
 * Downloads one track's audio file into app-private storage on a background AsyncTask and reports
 * progress and the outcome to a DownloadListener. doInBackground streams the track's downloadUrl
 * into a file named by its fileName and publishes percentages along the way. It returns null on
 * success or the exception text on failure, and onPostExecute turns that string into the complete
 * or fail callback. currentTrack and path are set in the background step and read later by the
 * UI-thread callbacks and by onCancelled, which deletes the partial file.
 */
package au.com.eldezo.eldezo.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask

import au.com.eldezo.eldezo.models.Track

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Only the first track passed to execute is downloaded.
 */
class AudioDownloader(private val listener: DownloadListener, private val context: Context) :
    AsyncTask<Track?, Int?, String>() {

    private val name = "AudioDownloader"
    private var path: String? = null
    private var currentTrack: Track? = null

    interface DownloadListener {
        fun onTrackDownloadComplete(downloadedTrack: Track?)
        fun onTrackDownloadFail(track: Track?)
        fun onDownloadProgressUpdate(track: Track?, progress: Int)
    }

    @SuppressLint("WrongThread")
    override fun doInBackground(vararg tracks: Track?): String? {

            val track = tracks[0]
            this.currentTrack = track

            var count: Int
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null
            var connection: HttpURLConnection? = null

            this.path = track?.fileName // Used in event that the user cancels a download

            try {
                val url = URL(currentTrack?.downloadUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connect()
                // contentLength is -1 when the server sends no length, which turns off progress
                // reporting below.
                val fileLength: Int = connection.contentLength

                // download the file
                inputStream = connection.getInputStream()
                // MODE_PRIVATE overwrites any existing file with the same name.
                outputStream = context.openFileOutput(path, Context.MODE_PRIVATE)
                val data = ByteArray(4096)
                var total: Long = 0
                // Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
                while (inputStream.read(data).also { count = it } > 0) {
                    // Cancellation is checked once per chunk; after a cancel, AsyncTask calls
                    // onCancelled instead of onPostExecute.
                    if (isCancelled) {
                        inputStream.close()
                        onCancelled()
                        return null
                    }

                    total += count.toLong()
                    // Progress is only known when the server reports a length
                    if (fileLength > 0) {
                        // Percentage of bytes received so far; for example, 4096 of 8192 bytes
                        // gives 50. total is a Long, so multiplying by 100 does not overflow on
                        // large files.
                        publishProgress((total * 100 / fileLength).toInt())
                    }
                    outputStream.write(data, 0, count)
                }
                outputStream.flush()
            } catch (e: Exception) {
                Crashlytics.recordError(e, name, "doInBackground, 1")
                // The exception text becomes the result, which onPostExecute treats as failure.
                return e.toString()
            } finally {
                // Close failures are recorded but do not change the returned result.
                var ioException: IOException? = null
                try {
                    outputStream?.close()
                } catch (e: IOException) {
                    ioException = e
                }
                if (ioException == null) {
                    try {
                        inputStream?.close()
                    } catch (e: IOException) {
                        ioException = e;
                    }
                }
                if (ioException != null) {
                    Crashlytics.recordError(ioException, name, "doInBackground, 2")
                }
                connection?.disconnect()
            }
        return null;
    }

    override fun onPostExecute(result: String?) {
        // A null result means the copy finished without an exception.
        if (result == null) {
            listener.onTrackDownloadComplete(currentTrack)
        } else {
            Crashlytics.recordError(Throwable(result), name, "onPostExecute")
            listener.onTrackDownloadFail(currentTrack)
        }
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)

        val progress: Int? = values[0]
        if (progress != null) {
            listener.onDownloadProgressUpdate(currentTrack, progress)
        }
    }

    /**
     * Removes the partly written file so a cancelled download leaves nothing behind.
     */
    override fun onCancelled() {
        super.onCancelled()
        if (path != null) {
            context.deleteFile(path)
        }
    }
}
