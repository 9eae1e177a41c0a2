/*
 * Feeds a RecyclerView of album rows from one of two lists, local Album objects or AlgoliaAlbum
 * search results, chosen by the adapterType each constructor sets. Binding fills each row's text,
 * type label and icon, and styles a download button from the item's downloadStatus string. A tap
 * on that button stores the item and a checked flag, then asks MainActivity for write permission
 * with this adapter as the callback. onPermissionGrant later passes the stored item to the
 * matching listener, while onPermissionDeny shows a toast and rebinds every row.
 */
package au.com.eldezo.eldezo.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.MainActivity
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.AlgoliaFormats.AlgoliaAlbum
import au.com.eldezo.eldezo.utils.Utils

class AlbumsAdapter : RecyclerView.Adapter<AlbumsAdapter.AlbumViewHolder>, MainActivity.PermissionListener {

    /**
     * Backing list for ALBUM mode; only read when adapterType is ALBUM.
     */
    private var albumsList = ArrayList<Album>()
    /**
     * Backing list for any non-ALBUM mode, such as SEARCH.
     */
    private var algoliaAlbums = ArrayList<AlgoliaAlbum>()

    private val activity: Activity
    /**
     * Set on a download tap and read later in onPermissionGrant, so only the most recent tap
     * before the grant is delivered.
     */
    private var clickedAlbum: Album? = null
    private var clickedAlgoliaAlbum: AlgoliaAlbum? = null
    /**
     * False for a tap on a row that is downloaded or downloading, true for a row whose status is
     * "none"; only the ALBUM listener receives it.
     */
    private var checked: Boolean = false
    private var albumClickListener: OnAlbumItemClickListener? = null
    private var algoliaAlbumItemClickListener: OnAlgoliaAlbumItemClickListener? = null

    /**
     * Every constructor assigns this before any binding happens.
     */
    private lateinit var adapterType: AdapterType


    /**
     * Delegates first to the two-argument constructor, which stores the activity and listener and
     * sets ALBUM; only then is the list stored.
     */
    constructor(albumsList: ArrayList<Album>,
                activity: Activity,
                listener: OnAlbumItemClickListener?) : this(activity, listener) {

        this.albumsList = albumsList
        adapterType = AdapterType.ALBUM
    }

    constructor(activity: Activity, listener: OnAlbumItemClickListener?) {
        this.activity = activity
        albumClickListener = listener
        adapterType = AdapterType.ALBUM
    }

    /**
     * Any adapterType other than ALBUM makes counting and binding read algoliaAlbums.
     */
    constructor(activity: Activity, algoliaAlbums: ArrayList<AlgoliaAlbum>, listener: OnAlgoliaAlbumItemClickListener?, adapterType: AdapterType) {
        this.activity = activity
        this.algoliaAlbums = algoliaAlbums
        this.adapterType = adapterType
        algoliaAlbumItemClickListener = listener
    }


    /**
     * Swaps the spinner for the check-mark image.
     */
    private fun hideDownloadProgress(holder: AlbumViewHolder) {
        holder.downloadProgress.visibility = View.GONE
        holder.downloadStatus.visibility = View.VISIBLE
        holder.downloadStatus.setImageResource(R.drawable.ic_check_circle)
    }

    private fun showDownloadProgress(holder: AlbumViewHolder) {
        holder.downloadProgress.visibility = View.VISIBLE
        holder.downloadStatus.visibility = View.GONE
    }

    /**
     * Returns null in non-ALBUM mode or past the end: with 3 albums, position 3 gives null.
     */
    fun getItem(position: Int): Album? {
        return if (adapterType == AdapterType.ALBUM && position < albumsList.size) {
            albumsList[position]
        } else null
    }

    override fun getItemCount(): Int {
        return (if (adapterType == AdapterType.ALBUM) albumsList else algoliaAlbums).size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
        var icon: String?
        if (adapterType == AdapterType.ALBUM) {

            // Guards against a position beyond the list.
            if (position >= albumsList.size) {
                return
            }
            val album = albumsList[position]
            holder.title.text = album.title
            // Turns an escaped quote into a plain one, so "Don\'t" is shown as "Don't".
            holder.description.text = album.description?.replace("\\'", "'")
            // Category rows cannot be downloaded, so their controls are hidden.
            holder.albumDownloadControls.visibility = if (album.isCategory) View.GONE else View.VISIBLE
            val downloadStatus = album.downloadStatus
            // Rows are recycled, so the previous item's listener and progress text are cleared
            // before this item sets its own.
            holder.downloaded.setOnClickListener(null)
            holder.downloadProgressText.visibility = View.INVISIBLE
            holder.albumType.text = activity.getString(if (album.isVideoAlbum) {
                R.string.type_video
            } else {
                R.string.type_audio
            })
            if (album.isVideoAlbum) {
                holder.albumTypeIcon.setImageResource(R.drawable.ic_outline_videocam)
            } else {
                holder.albumTypeIcon.setImageResource(R.drawable.ic_outline_volume_up)
            }
            // Default tap handler, sending checked = false; the "none" branch replaces it with one
            // that sends true.
            holder.downloaded.setOnClickListener {
                clickedAlbum = album
                checked = false
                (activity as MainActivity).checkWritePermission(this@AlbumsAdapter)
            }
            // Any other value, null included, changes none of the views below, so they keep what
            // an earlier item bound to this recycled row set.
            when (downloadStatus) {
                "none" -> {
                    holder.downloaded.setOnClickListener {
                        clickedAlbum = album
                        checked = true

                        (activity as MainActivity).checkWritePermission(this@AlbumsAdapter)
                    }
                    holder.downloadProgress.visibility = View.GONE
                    holder.downloadStatus.visibility = View.GONE
                    holder.downloaded.setImageResource(R.drawable.ic_down_arrow)
                    holder.downloadStateText.setText(R.string.download)
                }
                "downloaded" -> {
                    hideDownloadProgress(holder)
                    holder.downloaded.setImageResource(R.drawable.ic_outline_close)
                    holder.downloadStateText.setText(R.string.downloaded)
                }
                "downloading" -> {
                    showDownloadProgress(holder)
                    holder.downloaded.setImageResource(R.drawable.ic_outline_close)
                    holder.downloadProgressText.visibility = View.VISIBLE
                    holder.downloadStateText.setText(R.string.downloading)
                }
            }

            // Set on every bind, but only visible in the "downloading" state.
            holder.downloadProgressText.text = "${album.downloadProgress}%"
            holder.albumItemParent.setOnClickListener {
                albumClickListener?.onAlbumClick(album)
            }

            // Passed to Utils.loadImage after both branches.
            icon = album.icon
        } else {

            if (position >= algoliaAlbums.size) {
                return
            }
            val album = algoliaAlbums[position]
            holder.title.text = album.title
            holder.description.text = album.description?.replace("\\'", "'")
            holder.albumDownloadControls.visibility = if (album.isCategory) View.GONE else View.VISIBLE

            holder.downloaded.setOnClickListener(null)
            holder.downloadProgressText.visibility = View.INVISIBLE
            // isAudio is nullable; null is labelled as video but keeps the audio icon, since the
            // videocam icon is set only for an explicit false.
            holder.albumType.text = activity.getString(if (album.isAudio == true) {
                R.string.type_audio
            } else {
                R.string.type_video
            })
            if (album.isAudio == false) {
                holder.albumTypeIcon.setImageResource(R.drawable.ic_outline_videocam)
            } else {
                holder.albumTypeIcon.setImageResource(R.drawable.ic_outline_volume_up)
            }
            // checked is stored here too, but onPermissionGrant ignores it in this mode.
            holder.downloaded.setOnClickListener {
                clickedAlgoliaAlbum = album
                checked = false
                (activity as MainActivity).checkWritePermission(this@AlbumsAdapter)
            }
            when (album.downloadStatus) {
                "none" -> {
                    // The status image made visible here is hidden again a few lines down, so both
                    // spinner and status image end up gone.
                    hideDownloadProgress(holder)
                    holder.downloaded.setOnClickListener {
                        clickedAlgoliaAlbum = album
                        checked = true
                        (activity as MainActivity).checkWritePermission(this@AlbumsAdapter)
                    }
                    holder.downloadStatus.visibility = View.GONE
                    holder.downloaded.setImageResource(R.drawable.ic_down_arrow)
                    holder.downloadStateText.setText(R.string.download)
                }
                "downloaded" -> {
                    hideDownloadProgress(holder)
                    holder.downloaded.setImageResource(R.drawable.ic_outline_close)
                    holder.downloadStateText.setText(R.string.downloaded)
                }
                "downloading" -> {

                    showDownloadProgress(holder)
                    holder.downloaded.setImageResource(R.drawable.ic_outline_close)
                    holder.downloadProgressText.visibility = View.VISIBLE
                    holder.downloadStateText.setText(R.string.downloading)
                }
            }

            // A null progress is shown as "0%".
            val downloadProgress = album.downloadProgress
            if (downloadProgress != null) {
                holder.downloadProgressText.text = "$downloadProgress%"
            } else {
                holder.downloadProgressText.text = "0%"
            }
            holder.albumItemParent.setOnClickListener {
                algoliaAlbumItemClickListener?.onAlbumClick(album)
            }

            // A null image returns before loading, so the recycled ImageView keeps the previous
            // item's picture.
            icon = album.image ?: return
        }

        Utils.loadImage(icon, holder.icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent still
        // supplies the layout params.
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.album_list_row, parent, false)
        return AlbumViewHolder(view)
    }

    /**
     * Looks up every child view once per holder, so binding does no view searches.
     */
    inner class AlbumViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val albumItemParent: RelativeLayout = itemView.findViewById(R.id.album_item_parent)
        val albumDownloadControls: LinearLayout = itemView.findViewById(R.id.album_download_controls)
        val title: TextView = itemView.findViewById(R.id.album_title)
        val description: TextView = itemView.findViewById(R.id.album_description)
        val downloadStateText: TextView = itemView.findViewById(R.id.download_state_text)
        val downloadProgressText: TextView = itemView.findViewById(R.id.download_progress_item)
        val downloaded: ImageButton = itemView.findViewById(R.id.album_downloaded)
        val icon: ImageView = itemView.findViewById(R.id.album_icon)
        val albumType: TextView = itemView.findViewById(R.id.album_type)
        val albumTypeIcon: ImageView = itemView.findViewById(R.id.album_type_icon)
        val downloadStatus: ImageView = view.findViewById(R.id.albumListDownloadStatusImageView)
        val downloadProgress: ProgressBar = view.findViewById(R.id.albumListDownloadProgressBar)
    }

    interface OnAlbumItemClickListener {
        fun onAlbumClick(album: Album?)

        /**
         * Called from onPermissionGrant with the stored album and checked flag.
         */
        fun onDownloadChecked(album: Album?, checked: Boolean)
    }

    interface OnAlgoliaAlbumItemClickListener {
        fun onAlbumClick(algoliaAlbum: AlgoliaAlbum?)

        /**
         * Called from onPermissionGrant with the stored search result only.
         */
        fun onDownloadChecked(algoliaAlbum: AlgoliaAlbum?)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onPermissionDeny() {
        Toast.makeText(activity, R.string.error_write_permission, Toast.LENGTH_SHORT).show()
        // Rebinds all rows, resetting any row visuals tied to the refused download.
        notifyDataSetChanged()
    }

    /**
     * Runs after MainActivity confirms write permission, dispatching on mode to the listener of
     * that mode; a null listener makes the grant do nothing.
     */
    override fun onPermissionGrant() {
        if (adapterType == AdapterType.ALBUM) {
            albumClickListener?.onDownloadChecked(clickedAlbum, checked)
        } else {
            algoliaAlbumItemClickListener?.onDownloadChecked(clickedAlgoliaAlbum)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setAlbums(albums: ArrayList<Album>) {
        // Keeps the caller's list itself, not a copy, so later changes the caller makes show up on
        // the next bind.
        albumsList = albums
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setAlgoliaAlbums(algoliaAlbums: ArrayList<AlgoliaAlbum>) {
        // Same as setAlbums: the caller's list is kept as given and every row is redrawn.
        this.algoliaAlbums = algoliaAlbums
        notifyDataSetChanged()
    }

    /**
     * ALBUM reads albumsList; anything else reads algoliaAlbums.
     */
    enum class AdapterType {
        ALBUM,
        SEARCH
    }
}
