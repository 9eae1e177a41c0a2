/*
 * Builds and maintains one ongoing playback notification with a custom RemoteViews layout, whose
 * buttons send action extras to PlaybackService. createNotification must run first: it builds the
 * view and the notification and caches the NotificationManager. The update methods and the image
 * callback return early while no notification exists; otherwise they change the shared
 * notificationView and re-post under the same ID so the shade refreshes. Track details come from
 * CachedData, and album art is fetched in the background with Glide and applied when it arrives.
 * destroyNotification cancels the notification and clears it, so a later createNotification builds
 * a fresh one.
 */
package au.com.eldezo.eldezo.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.service.PlaybackService.PlaybackState

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.analytics.FirebaseAnalytics

class PlayerNotificationManager(private val context: Context) {
    private var notificationManager: NotificationManager? = null
    private var notification: Notification? = null
    private var notificationView: RemoteViews? = null
    private var defaultAlbumImage: Bitmap? = null
    /**
     * Every notify and cancel uses this fixed ID, so each post replaces the single visible
     * notification instead of adding another.
     */
    private val notificationID = 1

    init {
        initChannels(context)
    }

    private fun initChannels(context: Context) {
        // Channels exist only from Android O; on earlier versions NotificationCompat ignores the
        // channel ID and posts without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        // The ID "defaultChannel" must match the one passed to NotificationCompat.Builder in
        // createNotification.
        val channel =
            NotificationChannel(
                "defaultChannel",
                "Default Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        // Clearing the channel sound keeps posts on this channel silent, including the frequent
        // re-posts from the update methods.
        channel.setSound(null, null)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(channel)
    }

    /**
     * Every update path uses this as its guard: a null notification means createNotification has
     * not run yet or destroyNotification has cleared it.
     */
    private val isNotificationShown: Boolean
        get() = notification != null

    /**
     * The result is applied through the listener rather than a view target, so both success and
     * failure end in updateNotificationBitmap.
     */
    private fun loadImage(imageURL: String) {
        val options = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.placeholder_logo)
            .error(R.drawable.placeholder_logo)
            .priority(Priority.HIGH)


        Glide.with(context)
            .asBitmap()
            .apply(options)
            .load(imageURL)
            .listener(object : RequestListener<Bitmap?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Bitmap?>,
                    isFirstResource: Boolean
                ): Boolean {
                    // The fallback bitmap is decoded only on the first failure and reused for
                    // later ones.
                    if (defaultAlbumImage == null) {
                        defaultAlbumImage = BitmapFactory.decodeResource(
                            context.resources,
                            R.drawable.placeholder_logo
                        )
                    }
                    updateNotificationBitmap(defaultAlbumImage)
                    // Returning false leaves the request to Glide's normal handling; the bitmap
                    // has already been applied above.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any,
                    target: Target<Bitmap?>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    updateNotificationBitmap(resource)
                    return false
                }
            })
            .submit()
    }

    /**
     * Album art can arrive after the notification has been destroyed, so this guard drops late
     * results instead of re-posting a dismissed notification.
     */
    private fun updateNotificationBitmap(bitmap: Bitmap?) {
        if (!isNotificationShown) {
            return
        }

        notificationView?.setImageViewBitmap(R.id.notification_album_icon, bitmap)
        notificationManager?.notify(notificationID, notification)
    }

    /**
     * A second call while a notification exists does nothing, so state set by earlier updates
     * stays in place.
     */
    fun createNotification() {
        if (notification != null) {
            return
        }

        val playPauseIntent = Intent(context, PlaybackService::class.java)
        playPauseIntent.putExtra(PlaybackService.KEY_ACTION, PlaybackService.ACTION_PLAY_PAUSE)
        // Each action uses its own constant as the request code. All five intents target the same
        // service and differ only in extras, which PendingIntent matching ignores, so a shared
        // request code would make them resolve to one intent.
        val playPausePending = PendingIntent.getService(
            context,
            PlaybackService.ACTION_PLAY_PAUSE,
            playPauseIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val previousTrackIntent = Intent(context, PlaybackService::class.java)
        previousTrackIntent.putExtra(PlaybackService.KEY_ACTION, PlaybackService.ACTION_PREVIOUS)
        val previousTrackPending = PendingIntent.getService(
            context,
            PlaybackService.ACTION_PREVIOUS,
            previousTrackIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val nextTrackIntent = Intent(context, PlaybackService::class.java)
        nextTrackIntent.putExtra(PlaybackService.KEY_ACTION, PlaybackService.ACTION_NEXT)
        val nextTrackPending = PendingIntent.getService(
            context,
            PlaybackService.ACTION_NEXT,
            nextTrackIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val dismissIntent = Intent(context, PlaybackService::class.java)
        dismissIntent.putExtra(PlaybackService.KEY_ACTION, PlaybackService.ACTION_DISMISS)
        val dismissPending = PendingIntent.getService(
            context,
            PlaybackService.ACTION_DISMISS,
            dismissIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val clickNotificationIntent = Intent(context, PlaybackService::class.java)
        clickNotificationIntent.putExtra(PlaybackService.KEY_ACTION, PlaybackService.ACTION_OPEN_ACTIVITY)
        // A tap on the notification body also goes through the service, with the open-activity
        // action, rather than launching an activity directly.
        val clickNotificationPending = PendingIntent.getService(
            context,
            PlaybackService.ACTION_OPEN_ACTIVITY,
            clickNotificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        notificationView =
            RemoteViews(context.packageName, R.layout.layout_notification)

        // Set default values
        notificationView?.setTextViewText(R.id.notification_track_title, "")
        // The titles start empty and are filled in by updateNotification.
        notificationView?.setTextViewText(R.id.notification_album_title, "")

        // Button click actions
        notificationView?.setOnClickPendingIntent(R.id.notification_play_pause, playPausePending)
        notificationView?.setOnClickPendingIntent(
            R.id.notification_previous,
            previousTrackPending
        )
        notificationView?.setOnClickPendingIntent(R.id.notification_next, nextTrackPending)
        notificationView?.setOnClickPendingIntent(R.id.notification_dismiss, dismissPending)

        // The same RemoteViews object serves as both collapsed and expanded content, so later
        // changes to notificationView affect both once the notification is re-posted.
        notification = NotificationCompat.Builder(context, "defaultChannel")
            .setCustomBigContentView(notificationView)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentIntent(clickNotificationPending)
            .setContentTitle(context.applicationInfo.loadLabel(context.getPackageManager()))
            .setContent(notificationView)
            .build()

        // FLAG_NO_CLEAR keeps "clear all" from removing the notification; destroyNotification
        // removes it by cancelling its ID.
        notification!!.flags = notification!!.flags or Notification.FLAG_NO_CLEAR
        // The manager is cached here for the update methods and destroyNotification.
        notificationManager = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (notificationManager != null) {
            notificationManager!!.notify(notificationID, notification)
        }
    }

    /**
     * notificationView and the cached manager are kept; the next createNotification replaces the
     * view.
     */
    fun destroyNotification() {
        if (notificationManager != null) {
            notificationManager!!.cancel(notificationID)
        }

        notification = null
    }

    fun updateNotification(track: Track?) {
        if (!isNotificationShown) {
            return
        }

        if (track == null) {
            return
        }

        // Titles are set on the shared view and only become visible once a notify call re-posts
        // the notification.
        notificationView?.setTextViewText(R.id.notification_track_title, track.title)

        // If the album is missing from the cache, the track title has been set but is not
        // re-posted. An analytics view_item event records the track ID and the method returns.
        val album = CachedData.getAlbumWithID(track.albumId)
        if (album == null) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Album Not Found!")
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Content Not Found")
            bundle.putString(FirebaseAnalytics.Param.CONTENT, "track-" + track.id.toString())
            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            return
        }

        notificationView?.setTextViewText(R.id.notification_album_title, album.title)

        // The image load runs in the background. The notify below shows the titles now, and the
        // art triggers a second notify when it arrives.
        if (album.icon != null) {
            loadImage(album.icon!!)
        }
        notificationManager?.notify(notificationID, notification)
    }

    @Throws(OutOfMemoryError::class)
    fun updateNotificationPlaybackState(state: PlaybackState?) {
        // The manager is fetched here as well, because this may run before createNotification has
        // cached it.
        if (notificationManager == null) {
            notificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        if (!isNotificationShown || notificationManager == null) {
            return
        }

        // PREPARING shows the play icon, as STOPPED and PAUSED do; a null or other state leaves
        // the icon unchanged but still re-posts.
        when (state) {
            PlaybackState.STOPPED, PlaybackState.PAUSED, PlaybackState.PREPARING -> {
                notificationView?.setImageViewResource(
                    R.id.notification_play_pause,
                    R.drawable.play_arrow_black
                )
            }
            PlaybackState.PLAYING -> {
                notificationView?.setImageViewResource(R.id.notification_play_pause, R.drawable.icon_pause_black)
            }
            else -> {
            }
        }

        notificationManager?.notify(notificationID, notification)
    }
}
