/*
 * Backs a RecyclerView of tracks in one of two modes fixed at construction: ALBUM mode shows Track
 * rows with an audio or video layout, while any other mode shows AlgoliaTrack rows with the audio
 * layout plus a type icon. getItemViewType returns a TrackType ordinal, onCreateViewHolder
 * inflates the layout for it, and onBindViewHolder casts to the matching holder, so these three
 * must stay in step. A download tap stores the track and a download flag in fields, then asks
 * MainActivity for write permission with this adapter as the listener; the grant callback passes
 * the stored pair to the click listener. The public setters swap lists or change stored tracks and
 * trigger rebinds.
 */
package au.com.eldezo.eldezo.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.models.AlgoliaFormats.AlgoliaTrack
import au.com.eldezo.eldezo.models.Track
import au.com.eldezo.eldezo.utils.Utils

class TracksAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>, MainActivity.PermissionListener {

    /**
     * Chooses which list every count, view-type and bind call reads; only the Algolia constructor
     * changes it from ALBUM.
     */
    private var adapterType = AdapterType.ALBUM

    private lateinit var activity: MainActivity
    private var algoliaTrackItemClickListener: OnAlgoliaTrackItemClickListener? = null
    /**
     * clickedTrack (or clickedAlgoliaTrack) and shouldDownload are written just before each
     * permission request and read back in onPermissionGrant, so a later tap overwrites a pending
     * request.
     */
    private var clickedAlgoliaTrack: AlgoliaTrack? = null
    private var clickedTrack: Track? = null
    private var shouldDownload = false
    /**
     * The list passed in is held directly, not copied, so changes made to it from outside show
     * only after a notify call.
     */
    private var tracksList = mutableListOf<Track>()
    private var algoliaTracksList = mutableListOf<AlgoliaTrack>()
    private var trackClickListener: OnTrackItemClickListener? = null

    interface OnTrackItemClickListener {
        fun onTrackClick(track: Track?)
        fun onTrackDownloadClick(track: Track?, shouldDownload: Boolean)
    }

    interface OnAlgoliaTrackItemClickListener {
        fun onTrackClick(algoliaTrack: AlgoliaTrack?)
        fun onTrackDownloadClick(algoliaTrack: AlgoliaTrack?, shouldDownload: Boolean)
    }

    /**
     * Leaves the adapter in ALBUM mode with an empty track list until setTracks is called.
     */
    constructor(activity: MainActivity, listener: OnTrackItemClickListener?) {
        this.activity = activity
        trackClickListener = listener
    }

    constructor(
        activity: MainActivity, tracksList: MutableList<Track>,
        listener: OnTrackItemClickListener?
    ) : this(activity, listener)

    {
        this.tracksList = tracksList
    }

    constructor(
        activity: MainActivity, algoliaTracksList: MutableList<AlgoliaTrack>,
        listener: OnAlgoliaTrackItemClickListener?,
        adapterType: AdapterType
    ) {
        this.activity = activity
        this.algoliaTracksList = algoliaTracksList
        algoliaTrackItemClickListener = listener
        this.adapterType = adapterType
    }

    override fun getItemCount(): Int {

        if (adapterType == AdapterType.ALBUM) return tracksList.size

        return algoliaTracksList.size
    }

    /**
     * In ALBUM mode the adapterType != SEARCH test is always true, so isVideo alone decides; in
     * the other branch it is always false, so every Algolia row gets AUDIO and a TrackViewHolder.
     * Positions past the end fall back to AUDIO instead of throwing.
     */
    override fun getItemViewType(position: Int): Int {

        val type: TrackType

        if (adapterType == AdapterType.ALBUM) {
            if (position >= tracksList.size) return TrackType.AUDIO.ordinal

            type =
                if (tracksList[position].isVideo && adapterType != AdapterType.SEARCH) TrackType.VIDEO else TrackType.AUDIO
        } else {
            if (position >= algoliaTracksList.size) return TrackType.AUDIO.ordinal

            type =
                if (algoliaTracksList[position].isVideo && adapterType != AdapterType.SEARCH) TrackType.VIDEO else TrackType.AUDIO

        }

        return type.ordinal
    }

    /**
     * The casts below rely on getItemViewType having chosen the same layout, e.g. a Track with
     * isVideo true gets VIDEO, so a VideoTrackViewHolder arrives here.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        if (adapterType == AdapterType.ALBUM) {
            if (position >= tracksList.size) return

            val track = tracksList[position]

            if (!track.isVideo) {
                renderAudioTrackRow(track, viewHolder as TrackViewHolder)
            } else {
                renderVideoTrackRow(track, viewHolder as VideoTrackViewHolder)
            }
        } else {
            if (position >= algoliaTracksList.size) return

            val track = algoliaTracksList[position]

            renderAudioAlgoliaTrackRow(track, viewHolder as TrackViewHolder)
            // The icon is reset to the audio icon first because holders are recycled and might
            // still show a video icon from an earlier row.
            viewHolder.typeImage.setImageResource(R.drawable.ic_outline_volume_up)
            if (track.isVideo) viewHolder.typeImage.setImageResource(R.drawable.ic_outline_videocam)
            viewHolder.typeImage.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the duration's space in the row layout.
            viewHolder.duration.visibility = View.INVISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val viewHolder: RecyclerView.ViewHolder

        // Any view type other than AUDIO's ordinal gets the video layout.
        if (viewType == TrackType.AUDIO.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.track_list_row,
                parent, false
            )

            viewHolder = TrackViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.video_track_list_row,
                parent, false
            )

            viewHolder = VideoTrackViewHolder(view)
        }
        return viewHolder
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onPermissionDeny() {
        Toast.makeText(
            activity, R.string.error_write_permission,
            Toast.LENGTH_SHORT
        ).show()

        // Rebinds every row so download controls drawn during the denied attempt go back to the
        // state stored on each track.
        notifyDataSetChanged()
    }

    override fun onPermissionGrant() {

        if (adapterType == AdapterType.ALBUM)
            trackClickListener?.onTrackDownloadClick(clickedTrack, shouldDownload)
        else
            algoliaTrackItemClickListener?.onTrackDownloadClick(clickedAlgoliaTrack, shouldDownload)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setAlgoliaTracks(algoliaTracks: ArrayList<AlgoliaTrack>) {
        algoliaTracksList = algoliaTracks
        notifyDataSetChanged()
    }

    fun setPlayingTrackID(trackID: Long) {
        // Clears the old playing flag and sets the new one in one pass; e.g. playing at index 2
        // and trackID at index 5 rebinds rows 2 and 5. Tracks with a null id never match.
        tracksList.forEachIndexed { i, track ->
            if (track.isPlaying) {
                track.isPlaying = false
                notifyItemChanged(i)
            }

            if (track.id?.toLong() == trackID) {
                track.isPlaying = true
                notifyItemChanged(i)
            }
        }
    }

    private fun checkVideoTrackDownloadStatus(track: Track, holder: VideoTrackViewHolder) {
        // Any downloadStatus value other than these three leaves the row as the previous bind left
        // it.
        when (track.downloadStatus) {
            "downloading" -> {
                holder.downloadText.setText(R.string.downloading)
                holder.downloadProgressText.visibility = View.VISIBLE
                holder.downloadProgress.visibility = View.VISIBLE
                holder.downloadStatus.visibility = View.GONE
                holder.downloadButton.setImageResource(R.drawable.ic_outline_close)
            }
            "none" -> {
                holder.downloadText.setText(R.string.download)
                holder.downloadProgressText.visibility = View.GONE
                holder.downloadProgress.visibility = View.GONE
                holder.downloadStatus.visibility = View.GONE
                holder.downloadButton.setImageResource(R.drawable.ic_down_arrow)
                // Replaces the generic listener set in renderVideoTrackRow, so only tracks in the
                // "none" state request a download with shouldDownload true.
                holder.downloadButton.setOnClickListener {
                    clickedTrack = track
                    shouldDownload = true
                    activity.checkWritePermission(this)
                }
            }
            "downloaded" -> {
                holder.downloadText.setText(R.string.downloaded)
                holder.downloadProgressText.visibility = View.GONE
                holder.downloadProgress.visibility = View.GONE
                holder.downloadStatus.setImageResource(R.drawable.ic_check_circle)
                holder.downloadStatus.visibility = View.VISIBLE
                holder.downloadButton.setImageResource(R.drawable.ic_outline_close)
            }
        }
    }

    /**
     * Colours are reset to white before the playing check because a recycled holder may still
     * carry the playing colour.
     */
    private fun renderAudioTrackRow(track: Track, holder: TrackViewHolder) {
        holder.itemParent.setOnClickListener { trackClickListener?.onTrackClick(track) }
        holder.title.text = track.title
        holder.title.setTextColor(activity.baseContext.getColor(android.R.color.white))
        holder.duration.text = track.length
        holder.duration.setTextColor(activity.baseContext.getColor(android.R.color.white))
        if (track.isPlaying) {
            holder.title.setTextColor(activity.baseContext.getColor(R.color.playingTrackColor))
            holder.duration.setTextColor(activity.baseContext.getColor(R.color.playingTrackColor))

            if (adapterType == AdapterType.SEARCH) {
                holder.typeImage.setColorFilter(activity.baseContext.getColor(R.color.playingTrackColor))
            }
        }
    }

    private fun renderAudioAlgoliaTrackRow(algoliaTrack: AlgoliaTrack, holder: TrackViewHolder) {
        holder.itemParent.setOnClickListener { algoliaTrackItemClickListener?.onTrackClick(algoliaTrack) }
        holder.title.text = algoliaTrack.title
        holder.title.setTextColor(activity.baseContext.getColor(android.R.color.white))
        holder.duration.text = algoliaTrack.length
        holder.duration.setTextColor(activity.baseContext.getColor(android.R.color.white))
    }

    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables")
    private fun renderVideoTrackRow(track: Track, holder: VideoTrackViewHolder) {
        holder.itemParent.setOnClickListener { trackClickListener?.onTrackClick(track) }

        // The first format joins the base address with a path template that still holds a %s,
        // which the next line fills with the track's file name.
        val thumbPath = String.format(
            "%s%s", "https://media.example", "/%s" +
                    "/thumbs" +
                    "/00001" +
                    ".png"
        )

        val formattedThumbPath = String.format(thumbPath, track.fileName)
        // A valid screenImage URL takes priority; otherwise the thumbnail path built from the file
        // name is loaded.
        val imagePath = if (URLUtil.isValidUrl(track.screenImage)) track.screenImage else formattedThumbPath
        Utils.loadImage(imagePath, holder.trackImage)
        holder.trackTitle.text = track.title
        holder.trackDescription.text = track.description
        holder.trackDuration.text = track.length
        holder.downloadProgressText.text = "${track.downloadProgress}%"

        if (track.isPlaying) {
            holder.trackImage.background = activity.getDrawable(R.drawable.playing_video_border)
            holder.itemParent
                    .setBackgroundColor(activity.baseContext.getColor(R.color.playingTrackBackground))
        } else {
            holder.trackImage.background = null
            holder.itemParent.setBackgroundColor(activity.baseContext.getColor(R.color.colorDarkBackground))
        }

        // Default download tap with shouldDownload false; checkVideoTrackDownloadStatus runs after
        // this so its "none" case can override it.
        holder.downloadButton.setOnClickListener {
            clickedTrack = track
            shouldDownload = false
            activity.checkWritePermission(this)
        }

        checkVideoTrackDownloadStatus(track, holder)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setTracks(tracks: ArrayList<Track>) {
        tracksList = tracks
        notifyDataSetChanged()
    }

    /**
     * Rebinds only the first track whose id matches; a trackProgress of -1 refreshes the row
     * without changing its stored progress.
     */
    fun setTrackDownloadProgress(trackID: Int, trackProgress: Int) {

        tracksList.forEachIndexed { index: Int, track: Track ->
            if (track.id != trackID) return@forEachIndexed
            if (trackProgress != -1) track.downloadProgress = trackProgress
            notifyItemChanged(index)
            // Returns from the whole function, not just the lambda, because forEachIndexed is
            // inline; later duplicates are not visited.
            return
        }
    }

    /**
     * Only rebinds the first matching row; it shows whatever downloadStatus the stored Track
     * already holds, not the fields of videoTrack.
     */
    fun setVideoTrackDownloaded(videoTrack: Track) {
        tracksList.forEachIndexed { index, track ->
            if (track.id == videoTrack.id) {
                notifyItemChanged(index)
                return
            }
        }
    }

    inner class TrackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder so each bind does not search the layout again.
         */
        val itemParent: RelativeLayout = view.findViewById(R.id.track_item_parent)
        val title: TextView = view.findViewById(R.id.track_title)
        val duration: TextView = view.findViewById(R.id.track_duration)
        val typeImage: ImageView = view.findViewById(R.id.track_type_image)
    }

    inner class VideoTrackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemParent: RelativeLayout = view.findViewById(R.id.track_item_parent)
        val trackImage: ImageView = view.findViewById(R.id.track_image)
        val trackTitle: TextView = view.findViewById(R.id.track_title)
        val trackDescription: TextView = view.findViewById(R.id.track_description)
        val trackDuration: TextView = view.findViewById(R.id.track_duration)
        val downloadText: TextView = view.findViewById(R.id.downloadTextView)
        val downloadProgressText: TextView = view.findViewById(R.id.downloadProgressTextView)
        val downloadButton: ImageButton = view.findViewById(R.id.downloadButton)
        val downloadStatus: ImageView = view.findViewById(R.id.downloadStatusImageView)
        val downloadProgress: ProgressBar = view.findViewById(R.id.downloadProgressBar)
    }

    enum class AdapterType {
        ALBUM, SEARCH
    }

    /**
     * Ordinals of these values are the integer view types RecyclerView passes back to
     * onCreateViewHolder.
     */
    private enum class TrackType {
        AUDIO, VIDEO
    }
}
