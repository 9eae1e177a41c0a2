/*
 * Shows a live stream player with custom controls above a list of cached albums, and keeps that
 * list in step with download events. The player is wired only when the livestreamEnabled
 * preference is true; otherwise its container is hidden. The album callbacks each log and then
 * call refreshData, which reloads CachedData.bluePrintAlbums into the adapter and sets the empty
 * message, while progress updates redraw a single row. Taps on the player show the controls and
 * schedule hideControls through hideHandler, which fades them only while the video plays.
 */
package au.com.eldezo.eldezo.fragments

import android.animation.Animator
import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.adapters.AlbumsAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.PreferencesHelper
import io.realm.internal.SyncObjectServerFacade
import kotlinx.android.synthetic.main.fragment_blueprint_twelve.view.*
import java.util.Locale

class BluePrint12Fragment : BaseFragment(), View.OnClickListener, MediaPlayer.OnErrorListener {

    private val name = "BluePrintLiveEventFragment"

    private lateinit var contentView: View
    /**
     * Set once the stream URL has been given to the video view and never cleared, so later plays
     * resume the same source.
     */
    private var urlSet = false
    /**
     * Holds the last list read from the cache, and setAlbumDownloadProgress searches it by id.
     */
    private var albums: ArrayList<Album>? = null
    private var albumsAdapter: AlbumsAdapter? = null
    /**
     * Runs the delayed hides of the controls, so a new tap can drop the one still pending.
     */
    private val hideHandler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        contentView = inflater.inflate(R.layout.fragment_blueprint_twelve, container, false) ?: return null

        Crashlytics.log(name, "onCreateView")

        fragmentTitle = parentActivity?.getString(R.string.blue_print)?.toUpperCase(Locale.getDefault())

        val preferences = PreferencesHelper()
        // When the preference is off, no click or error listeners are attached, so the player can
        // never start.
        if (preferences.getBoolean("livestreamEnabled")) {
            contentView.bpPlayerContainerRelativeLayout.setOnClickListener(this)
            contentView.bpFakePlayerControls.bpPlayerPlayImageButton.setOnClickListener(this)
            contentView.bpFakePlayerControls.bpPlayerFullscreenButton.setOnClickListener(this)
            contentView.bpPlayerVideoView.setOnErrorListener(this)
        } else {
            contentView.bpPlayerContainerRelativeLayout.visibility = View.GONE
        }

        val bluePrintAlbums = CachedData.bluePrintAlbums
        albums = bluePrintAlbums
        // The adapter stays null when there is no activity. Refreshes and progress updates then
        // reach only the message view. With no cached albums yet it starts empty.
        albumsAdapter = activity?.let { AlbumsAdapter(bluePrintAlbums ?: ArrayList(), it, this) }

        contentView.bluePrintAlbumsRecyclerView.setHasFixedSize(true)
        contentView.bluePrintAlbumsRecyclerView.setItemViewCacheSize(20)
        contentView.bluePrintAlbumsRecyclerView.isDrawingCacheEnabled = true
        contentView.bluePrintAlbumsRecyclerView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        contentView.bluePrintAlbumsRecyclerView.recycledViewPool.setMaxRecycledViews(0, 0)
        contentView.bluePrintAlbumsRecyclerView.layoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        contentView.bluePrintAlbumsRecyclerView.itemAnimator = null
        contentView.bluePrintAlbumsRecyclerView.adapter = albumsAdapter

        return contentView
    }

    override fun onAlbumDownloadComplete(album: Album?) {

        super.onAlbumDownloadComplete(album)

        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDownloadComplete")

        refreshData()
    }

    override fun onAlbumDeleted(album: Album?) {

        super.onAlbumDeleted(album)

        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDeleted")

        refreshData()
    }

    override fun onDownloadChecked(album: Album?, checked: Boolean) {

        super.onDownloadChecked(album, checked)

        Crashlytics.log("Album titled ${album?.title}, checked is $checked", name, "onDownloadChecked")

        refreshData()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshData() {

        val bluePrintAlbums = CachedData.bluePrintAlbums
        albums = bluePrintAlbums

        // When the cache holds null the adapter keeps its previous list, but albums is then null,
        // so the empty message below is shown.
        bluePrintAlbums?.let { albumsAdapter?.setAlbums(it) }
        albumsAdapter?.notifyDataSetChanged()

        // The empty message is shown only when there are no albums
        contentView.bluePrintAlbumsMessenger.visibility = if (albums?.isNotEmpty() == true) View.GONE else View.VISIBLE
    }

    /**
     * Updates only the row whose id matches. For an album at index 2 with progress 40, the stored
     * value becomes 40 and row 2 is redrawn. A progress of -1 sets the stored value to 0 without
     * redrawing, so the row shows it at its next bind or refresh.
     */
    override fun setAlbumDownloadProgress(album: Album?, trackProgress: Int) {

        super.setAlbumDownloadProgress(album, trackProgress)

        val albums = albums ?: return
        for ((index, thisAlbum) in albums.withIndex()) {
            if (thisAlbum.id == album?.id) {
                if (trackProgress == -1) {
                    thisAlbum.downloadProgress = 0
                } else {
                    thisAlbum.downloadProgress = trackProgress
                    albumsAdapter?.notifyItemChanged(index)
                }
                // Stops at the first match, so a duplicate id further down is left unchanged.
                return
            }
        }
    }

    override fun onClick(view: View) {

        when (view.id) {
            R.id.bpPlayerContainerRelativeLayout -> {
                contentView.bpFakePlayerControls.alpha = 1.0f
                contentView.bpFakePlayerControls.visibility = View.VISIBLE
                // The controls become fully opaque, then fade 3000 ms after the latest tap, but only
                // if the video is playing by then.
                hideHandler.removeCallbacksAndMessages(null)
                hideHandler.postDelayed(Runnable { hideControls() }, 3000)
            }
            R.id.bpPlayerFullscreenButton -> {
                val activity = parentActivity ?: return
                // The current playback position in milliseconds is handed over so fullscreen
                // playback can continue from it.
                activity.enterBluePrintFullscreen(contentView.bpPlayerVideoView.currentPosition)
            }
            R.id.bpPlayerPlayImageButton -> {
                if (contentView.bpPlayerVideoView.isPlaying) {
                    contentView.bpPlayerVideoView.pause()
                    contentView.bpFakePlayerControls.bpPlayerPlayImageButton.setImageResource(R.drawable.ic_player_play)
                } else {
                    // The stream URL is set on the first start only
                    if (!urlSet) {
                        // If the cache has no URL yet, urlSet stays false and start runs with no
                        // source. The next play tap tries to read the URL again.
                        val url = CachedData.blueprintLiveStreamUrl
                        if (url != null) {
                            contentView.bpPlayerVideoView.setVideoURI(Uri.parse(url))
                            urlSet = true
                        }
                    }
                    contentView.bpPlayerVideoView.start()
                    contentView.bpFakePlayerControls.bpPlayerPlayImageButton.setImageResource(R.drawable.ic_player_pause)
                    // Unlike a container tap, this does not clear earlier pending hides, so any of
                    // them may fire first.
                    hideHandler.postDelayed(Runnable { hideControls() }, 1000)
                }
            }
        }
    }

    private fun hideControls() {

        if (!contentView.bpPlayerVideoView.isPlaying) {
            return
        }
        // The 200 ms alpha fade ends by making the controls INVISIBLE rather than GONE, so the
        // layout keeps their space and a later tap can show them again.
        contentView.bpFakePlayerControls.clearAnimation()
        contentView.bpFakePlayerControls.animate()
            .alpha(0f)
            .setDuration(200)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    contentView.bpFakePlayerControls.visibility = View.INVISIBLE
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }).start()
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call a
     * completion listener. The what and extra codes are not used.
     */
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {

        return true
    }
}
