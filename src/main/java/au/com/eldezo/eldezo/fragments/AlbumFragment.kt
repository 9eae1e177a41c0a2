/*
 * Shows one cached album. onCreateView reads the albumID argument, looks the album up in
 * CachedData, loads its cover and fills the track list through TracksAdapter. A press on the
 * download button stores in checked whether it means start (true) or cancel/remove (false), then
 * asks the parent activity for write permission, and onPermissionGrant passes that flag to
 * onDownloadChecked. Download callbacks for any album are matched against albumID before the
 * controls change, and most of them end in checkDownloadStatus, which redraws from downloadStatus.
 * contentView is set in onCreateView, so every UI callback needs that to have run first.
 */
package au.com.eldezo.eldezo.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.adapters.TracksAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.Utils

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import io.realm.internal.SyncObjectServerFacade

class AlbumFragment : BaseFragment(),
        MainActivity.PermissionListener {

    private val name: String = "AlbumFragment"
    /**
     * Set by each download-button press and read later by onPermissionGrant. True means start a
     * download, false means cancel or remove one.
     */
    private var checked = false
    /**
     * Assigned in onCreateView. If any method here reads it before then, it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contentView: View
    private var album: Album? = null
    /**
     * Parsed from the arguments, and 0 when the argument is missing. Each album event's id is
     * compared with it, so events for other albums are ignored.
     */
    private var albumID: Long = 0

    override fun onResume() {
        super.onResume()
        val activity = parentActivity ?: return
        // Re-applies the activity's playing track ID on each resume, so the highlighted row
        // matches it.
        tracksAdapter?.setPlayingTrackID(activity.playingTrackID)
    }

    private fun checkDownloadStatus(album: Album?) {
        Crashlytics.log("Album titled ${album?.title}", name,
                "checkDownloadStatus")
        // The percentage label is hidden first; only the "downloading" branch shows it again.
        contentView
                .findViewById<TextView>(R.id.downloadProgressTextView)
                .visibility = View.INVISIBLE
        // Default action for the button: cancel / remove the download
        contentView
                .findViewById<ImageButton>(R.id.albumDownloadButton)
                .setOnClickListener {
                    checked = false
                    parentActivity?.checkWritePermission(this)
                }
        // If the status is null, missing or not one of these three strings, the icon and label
        // stay as they were, but the cancel listener set above still applies.
        when (album?.downloadStatus) {
            "none" -> {
                // Only "none" replaces the listener, so that a press starts a download instead of
                // cancelling one.
                contentView
                        .findViewById<ImageButton>(R.id.albumDownloadButton)
                        .setOnClickListener {
                            checked = true
                            parentActivity?.checkWritePermission(this)
                        }
                contentView
                        .findViewById<ProgressBar>(R.id.albumDownloadProgressBar)
                        .visibility = View.GONE
                contentView
                        .findViewById<ImageView>(R.id.albumDownloadStatusImageView)
                        .visibility = View.GONE
                contentView
                        .findViewById<ImageButton>(R.id.albumDownloadButton)
                        .setImageResource(R.drawable.ic_down_arrow)
                contentView
                        .findViewById<TextView>(R.id.downloadTextView)
                        .setText(R.string.download)
            }
            "downloaded" -> {
                hideDownloadProgress()
                contentView
                        .findViewById<ImageButton>(R.id.albumDownloadButton)
                        .setImageResource(R.drawable.ic_outline_close)
                contentView
                        .findViewById<TextView>(R.id.downloadTextView)
                        .setText(R.string.downloaded)
            }
            "downloading" -> {
                // For example, "downloading" shows the spinner, the close icon, the downloading
                // label and the percentage text.
                showDownloadProgress()
                contentView
                        .findViewById<ImageButton>(R.id.albumDownloadButton)
                        .setImageResource(R.drawable.ic_outline_close)
                contentView
                        .findViewById<TextView>(R.id.downloadTextView)
                        .setText(R.string.downloading)
                contentView
                        .findViewById<TextView>(R.id.downloadProgressTextView)
                        .visibility = View.VISIBLE
            }
        }
    }

    /**
     * Swaps the spinner for the check icon.
     */
    private fun hideDownloadProgress() {
        contentView
                .findViewById<ProgressBar>(R.id.albumDownloadProgressBar)
                .visibility = View.GONE
        contentView
                .findViewById<ImageView>(R.id.albumDownloadStatusImageView)
                .visibility = View.VISIBLE
        contentView
                .findViewById<ImageView>(R.id.albumDownloadStatusImageView)
                .setImageResource(R.drawable.ic_check_circle)
    }

    /**
     * The placeholder logo shows while the cover loads and also if the load fails.
     */
    private fun loadImage(imageURL: String?) {
        val options = RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.placeholder_logo)
                .error(R.drawable.placeholder_logo)
        // Glide is bound to the context from SyncObjectServerFacade, not to this fragment.
        Glide.with(SyncObjectServerFacade.getApplicationContext())
                .load(imageURL)
                .apply(options)
                .into(contentView
                        .findViewById<ImageView>(R.id.albumImageView))
    }

    private fun showDownloadProgress() {
        contentView
                .findViewById<ProgressBar>(R.id.albumDownloadProgressBar)
                .visibility = View.VISIBLE
        contentView
                .findViewById<ImageView>(R.id.albumDownloadStatusImageView)
                .visibility = View.GONE
    }

    override fun onAlbumDeleted(album: Album?) {
        Crashlytics.log("Album titled ${album?.title}", name,
                "onAlbumDeleted")
        super.onAlbumDeleted(album)
        // Events for other albums leave this album's controls as they are.
        if (albumID != album?.id?.toLong()) return
        // Only the icon and the label are reset here; the click listener stays as
        // checkDownloadStatus last set it.
        contentView
                .findViewById<ImageButton>(R.id.albumDownloadButton)
                .setImageResource(R.drawable.ic_down_arrow)
        contentView
                .findViewById<TextView>(R.id.downloadTextView)
                .setText(R.string.download)
    }

    override fun onAlbumDownloadComplete(album: Album?) {
        Crashlytics.log("Album titled ${album?.title}", name,
                "onAlbumDownloadComplete")
        super.onAlbumDownloadComplete(album)
        // Download events can arrive for any album. The check icon and the full redraw show only
        // when the event is for the album shown here.
        if (albumID == album?.id?.toLong()) {
            hideDownloadProgress()
            contentView
                    .findViewById<ImageView>(R.id.albumDownloadStatusImageView)
                    .setImageResource(R.drawable.ic_check_circle)
            // Redraws from the album in the event. For a "downloaded" status, this sets the close
            // icon and the downloaded label.
            checkDownloadStatus(album)
        }
    }

    override fun onAlbumDownloadFail(album: Album?) {
        Crashlytics.log("Album titled ${album?.title}", name,
                "onAlbumDownloadFail")
        super.onAlbumDownloadFail(album)
        // Events for other albums leave this album's controls as they are.
        if (albumID != album?.id?.toLong()) return
        contentView
                .findViewById<ImageButton>(R.id.albumDownloadButton)
                .setImageResource(R.drawable.ic_down_arrow)
        contentView
                .findViewById<TextView>(R.id.downloadTextView)
                .setText(R.string.download)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        contentView = inflater
                .inflate(R.layout.fragment_album, container, false)
                ?: return null
        Crashlytics.log(name, "onCreateView")
        // The argument is a string that is parsed as an Int, so "42" gives 42L, and text that is
        // not a number throws NumberFormatException.
        albumID = arguments?.getString("albumID")?.toInt()?.toLong() ?: 0
        album = CachedData.getAlbumWithID(albumID.toInt())
        Crashlytics.log("Album titled ${album?.title}", name,
                "onCreateView")
        // The when below sets the same icons and "none" listener that checkDownloadStatus has just
        // set.
        checkDownloadStatus(album)
        loadImage(album?.icon)
        when (album?.downloadStatus) {
            "none" -> {
                contentView
                        .findViewById<ImageButton>(R.id.albumDownloadButton)
                        .setImageResource(R.drawable.ic_down_arrow)
                contentView
                        .findViewById<ImageButton>(R.id.albumDownloadButton)
                        .setOnClickListener {
                            checked = true
                            parentActivity?.checkWritePermission(this)
                        }
            }
            "downloading" -> {
                contentView
                        .findViewById<ImageButton>(R.id.albumDownloadButton)
                        .setImageResource(R.drawable.ic_outline_close)
            }
            "downloaded" -> {
                contentView
                        .findViewById<ImageButton>(R.id.albumDownloadButton)
                        .setImageResource(R.drawable.ic_outline_close)
            }
        }
        val tracks = album?.tracks
        // The adapter is created only when the album, its tracks and the parent activity all
        // exist. Otherwise it stays null and the list shows no rows.
        tracksAdapter = if (album == null || tracks == null || parentActivity == null) {
            null
        } else {
            // The tracks are passed as a new mutable list built from the album's tracks.
            TracksAdapter(parentActivity!!, tracks.toMutableList(), this)
        }
        contentView
                .findViewById<RecyclerView>(R.id.tracksListRecyclerView)
                .layoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        // With no item animator, the frequent notifyDataSetChanged calls from
        // setAlbumDownloadProgress redraw rows without change animations.
        contentView
                .findViewById<RecyclerView>(R.id.tracksListRecyclerView)
                .itemAnimator = null
        contentView
                .findViewById<RecyclerView>(R.id.tracksListRecyclerView)
                .adapter = tracksAdapter
        return contentView
    }

    override fun onCurrentTrackChanged(track: Track?) {
        super.onCurrentTrackChanged(track)
        val activity = parentActivity ?: return
        tracksAdapter?.setPlayingTrackID(activity.playingTrackID)
    }

    override fun onDownloadChecked(album: Album?, checked: Boolean) {
        Crashlytics.log("Album titled ${album?.title}", name,
                "onDownloadChecked")
        super.onDownloadChecked(album, checked)
        // True shows the spinner. False hides the status icon. In both cases the redraw below then
        // sets the controls from the album's status.
        if (checked) {
            showDownloadProgress()
        } else {
            contentView
                    .findViewById<ImageView>(R.id.albumDownloadStatusImageView)
                    .visibility = View.GONE
        }
        checkDownloadStatus(album)
    }

    override fun onDownloadProgressUpdate(album: Album?, progress: Int) {
        super.onDownloadProgressUpdate(album, progress)
        setAlbumDownloadProgress(album, progress)
    }

    /**
     * Resets the icon to the download arrow. The label and the stored checked flag are left
     * unchanged.
     */
    override fun onPermissionDeny() {
        Toast.makeText(
                parentActivity,
                R.string.error_write_permission,
                Toast.LENGTH_SHORT
        ).show()
        contentView
                .findViewById<ImageButton>(R.id.albumDownloadButton)
                .setImageResource(R.drawable.ic_down_arrow)
    }

    override fun onPermissionGrant() {
        // Passes the fragment's own album and the flag stored by the last button press.
        onDownloadChecked(album, checked)
    }

    override fun onTrackClick(track: Track?) {
        Crashlytics.log("Track titled ${track?.title}", name,
                "onTrackClick")
        super.onTrackClick(track)
        val activity = parentActivity ?: return
        // The highlight is updated before the connectivity check, so it changes even when playback
        // is refused.
        tracksAdapter?.setPlayingTrackID(activity.playingTrackID)
        // Offline, only a track that is not null and is already downloaded may play. Any other
        // track gets the no-internet toast and is not played.
        if (!Utils.isInternetConnected(activity) &&
                (track == null || !track.isDownloaded)) {
            Toast.makeText(activity, R.string.error_no_internet, Toast.LENGTH_SHORT)
                    .show()
            return
        }
        activity.play(track)
        // Listeners hear of the change only after play has been called.
        listeners.forEach {
            it.onTrackChange(track)
        }
    }

    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    override fun setAlbumDownloadProgress(album: Album?, trackProgress: Int) {
        super.setAlbumDownloadProgress(album, trackProgress)
        // Progress events for other albums are ignored.
        if (albumID == album?.id?.toLong()) {
            checkDownloadStatus(album)
            // -1 is shown as "0%"; any other value is shown as it is, so 57 becomes "57%".
            if (trackProgress != -1) {
                contentView.findViewById<TextView>(R.id.downloadProgressTextView)
                        .text = "$trackProgress%"
            } else {
                contentView.findViewById<TextView>(R.id.downloadProgressTextView)
                        .text = "0%"
            }
            // Rebinds every row on each update, so that each track's own state is shown again.
            tracksAdapter?.notifyDataSetChanged()
        }
    }

    override fun setTrackDownloadProgress(trackID: Int, trackProgress: Int) {
        super.setTrackDownloadProgress(trackID, trackProgress)
        // Per-track progress goes to the adapter without any albumID check.
        tracksAdapter?.setTrackDownloadProgress(trackID, trackProgress)
    }
}
