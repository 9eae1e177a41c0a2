/*
 * Waits five seconds on a background thread after each broadcast, then binds to DownloadService.
 * Once connected, it either resumes queued downloads or reports a lost network, depending on
 * connectivity at that moment, and then unbinds.
 */
package au.com.eldezo.eldezo.receivers

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import au.com.eldezo.eldezo.service.DownloadService
import au.com.eldezo.eldezo.utils.Utils

class WifiStateChangeReceiver : BroadcastReceiver() {

    private var downloadService: DownloadService? = null
    private var downloadServiceConnection: ServiceConnection? = null

    private fun startDownloadService(context: Context) {
        downloadServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                // The cast works only because DownloadService returns its DownloadServiceBinder
                // from onBind, for a service in the same process.
                downloadService = (service as DownloadService.DownloadServiceBinder).service

                if(Utils.isInternetConnected(context)) {
                    downloadService?.startDownload()
                }else{
                    downloadService?.onNetworkDisconnect()
                }
                // Each broadcast binds anew, so this binding is let go once used.
                context.applicationContext.unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                downloadService = null
            }
        }

        val serviceIntent = Intent(context, DownloadService::class.java)

        // Binding goes through the application context, since a receiver's own context may not
        // bind services.
        downloadServiceConnection?.let { context.applicationContext.bindService(serviceIntent, it, Context.BIND_AUTO_CREATE) }
    }

    override fun onReceive(context: Context, intent: Intent) {

        // The delay runs on a new thread so that onReceive returns at once and the main thread
        // does not block for 5000 ms.
        Thread(Runnable {
            try {
                Thread.sleep(5000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            startDownloadService(context)
        }).start()
    }
}
