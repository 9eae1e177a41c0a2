/*
 * Small Android helpers. The network checks read the active network from ConnectivityManager.
 * Images load through Glide with a placeholder. A dialog that can't be dismissed offers retry or
 * cancel when there is no connection.
 */
package au.com.eldezo.eldezo.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog

import au.com.eldezo.eldezo.R

import com.bumptech.glide.Glide

object Utils {

    /**
     * Gives false when the context is null, when the service isn't a ConnectivityManager, or when
     * no network is active.
     */
    fun isInternetConnected(context: Context?): Boolean =
            (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true

    fun isWifiConnected(context: Context?): Boolean {
        val info = (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
        // Both conditions must hold, so a connected mobile network gives false.
        return info?.isConnected == true && info.type == ConnectivityManager.TYPE_WIFI
    }

    fun loadImage(url: String?, imageView: ImageView) {
        Glide.with(imageView).load(url).placeholder(R.drawable.placeholder_image).into(imageView)
    }

    /**
     * Retry is the positive button and Cancel the negative one; the listener gets both.
     */
    fun showNoConnectionDialog(activity: Activity, listener: DialogInterface.OnClickListener) {
        // The dialog isn't cancelable, so back or an outside touch won't dismiss it. The shared
        // listener tells the buttons apart by its which argument, BUTTON_POSITIVE or
        // BUTTON_NEGATIVE.
        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(R.string.error_dialog_title)
                .setMessage(R.string.error_no_internet)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show()
    }
}
