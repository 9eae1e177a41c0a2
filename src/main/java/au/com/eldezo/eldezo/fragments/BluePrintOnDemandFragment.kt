/*
 * Shows the cached blueprint albums in a RecyclerView and keeps the list in step with
 * CachedData.bluePrintAlbums. onCreateView inflates the layout, builds the adapter and sets up the
 * list. onResume and each album callback (delete, download complete, download checked) call
 * refreshData. refreshData re-reads the cache, hands the albums to the adapter and shows or hides
 * the empty message. setAlbumDownloadProgress changes one album's progress in place and redraws
 * only that row. Because refreshData reads contentView, it may only run after onCreateView has
 * assigned it.
 */
package au.com.eldezo.eldezo.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.adapters.AlbumsAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.utils.Crashlytics
import io.realm.internal.SyncObjectServerFacade
import java.util.Locale

class BluePrintOnDemandFragment : BaseFragment() {
    /**
     * Tag passed to every Crashlytics.log call from this fragment.
     */
    private val name = "BluePrintOnDemandFragment"
    private lateinit var contentView: View
    /**
     * The list last read from the cache; setAlbumDownloadProgress uses its indices as the adapter
     * positions it redraws.
     */
    private var albums: ArrayList<Album>? = null

    private var albumsAdapter: AlbumsAdapter? = null

    override fun onAlbumDeleted(album: Album?) {
        super.onAlbumDeleted(album)
        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDeleted")
        refreshData()
    }

    override fun onAlbumDownloadComplete(album: Album?) {
        super.onAlbumDownloadComplete(album)
        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDownloadComplete")
        refreshData()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_blueprint_on_demand, container, false) ?: return null

        Crashlytics.log(name, "onCreateView")

        fragmentTitle = parentActivity?.getString(R.string.blue_print)?.uppercase(Locale.getDefault())

        albums = CachedData.bluePrintAlbums

        Crashlytics.log(name, "found ${albums?.size} blueprint albums")

        // No adapter is built when the fragment has no activity. While the cache holds no albums
        // the adapter starts empty, and later refreshes give it the albums.
        albumsAdapter = if (activity == null) null else AlbumsAdapter(albums ?: ArrayList(), activity!!, this)

        // Fixed size lets the list skip a full relayout when only the adapter's contents change.
        contentView.findViewById<RecyclerView>(R.id.bluePrintAlbumsRecyclerView).setHasFixedSize(true)
        contentView.findViewById<RecyclerView>(R.id.bluePrintAlbumsRecyclerView).setItemViewCacheSize(20)
        contentView.findViewById<RecyclerView>(R.id.bluePrintAlbumsRecyclerView).isDrawingCacheEnabled = true
        contentView.findViewById<RecyclerView>(R.id.bluePrintAlbumsRecyclerView).drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // With no recycled views kept for view type 0, rows of that type are inflated anew instead
        // of reused.
        contentView.findViewById<RecyclerView>(R.id.bluePrintAlbumsRecyclerView).recycledViewPool.setMaxRecycledViews(0, 0)
        contentView.findViewById<RecyclerView>(R.id.bluePrintAlbumsRecyclerView).layoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        // Without an item animator, notifyItemChanged redraws a progress row with no change
        // animation.
        contentView.findViewById<RecyclerView>(R.id.bluePrintAlbumsRecyclerView).itemAnimator = null
        contentView.findViewById<RecyclerView>(R.id.bluePrintAlbumsRecyclerView).adapter = albumsAdapter

        return contentView
    }

    override fun onDownloadChecked(album: Album?, checked: Boolean) {
        super.onDownloadChecked(album, checked)
        Crashlytics.log("Album titled ${album?.title}, checked is $checked", name, "onDownloadChecked")
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshData() {
        // Each call re-reads the cache. When the cache is null, the adapter keeps its earlier
        // albums but is still notified, and the empty message is shown.
        albums = CachedData.bluePrintAlbums

        albums?.let { albumsAdapter?.setAlbums(it) }
        albumsAdapter?.notifyDataSetChanged()

        // The message is only shown while there are no albums to list
        contentView.findViewById<TextView>(R.id.bluePrintAlbumsMessenger).visibility = if (albums.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Searches the list in order and updates only the first album whose id equals the given
     * album's id. If none matches, nothing changes. A null album is compared by a null id.
     */
    override fun setAlbumDownloadProgress(album: Album?, trackProgress: Int) {
        super.setAlbumDownloadProgress(album, trackProgress)

        albums?.let {
            for (index in it.indices) {
                val albumItem = it[index]
                if (albumItem.id == album?.id) {
                    // A progress of -1 resets the album without redrawing its row
                    if (trackProgress == -1) {
                        albumItem.downloadProgress = 0
                        return
                    }

                    // For example, progress 40 on the album at index 3 stores 40 and redraws only
                    // row 3.
                    albumItem.downloadProgress = trackProgress
                    albumsAdapter?.notifyItemChanged(index)
                    return
                }
            }
        }
    }
}
