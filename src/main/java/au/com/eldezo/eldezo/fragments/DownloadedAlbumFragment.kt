/*
 * Lists the downloaded albums held in CachedData.downloadedAlbums. The adapter is created empty,
 * and refreshData fills it on resume and after each delete, download-complete or download-checked
 * callback. On a click, an album opens through the base class unless the device is online and the
 * album's id is not among the verified IDs. In that case the id is stored on the parent activity
 * and its API client is asked to pull the album.
 */
package au.com.eldezo.eldezo.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.adapters.AlbumsAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.Utils
import io.realm.internal.SyncObjectServerFacade

class DownloadedAlbumFragment : BaseFragment() {
    private val name = "DownloadedAlbumFragment"
    private lateinit var contentView: View

    private var albums: ArrayList<Album>? = null
    private var albumsAdapter: AlbumsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_album_list, container, false) ?: return null

        Crashlytics.log(name, "onCreateView")

        // The adapter starts without albums; its first contents come from refreshData in onResume,
        // which runs after onCreateView.
        albumsAdapter = if (activity == null) null else AlbumsAdapter(activity!!, this)

        contentView.findViewById<RecyclerView>(R.id.libraryAlbumsRecyclerView).layoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        contentView.findViewById<RecyclerView>(R.id.libraryAlbumsRecyclerView).adapter = albumsAdapter

        return contentView
    }

    override fun onAlbumClick(album: Album?) {
        // Without a parent activity the click is ignored.
        val mainActivity = parentActivity ?: return
        // Albums not yet verified are pulled again from the server when online
        if (Utils.isInternetConnected(mainActivity) && !CachedData.verifiedDownloadedAlbumIDs.contains(album?.id)) {
            // A null album leaves this set to null and skips the pull below.
            mainActivity.idOfAlbumToOpen = album?.id
            // The id is converted with toInt before being passed to pullAlbum.
            album?.id?.let { id -> mainActivity.apiClient?.pullAlbum(id.toInt()) }
        } else {
            super.onAlbumClick(album)
        }
    }

    override fun onAlbumDeleted(album: Album?) {
        super.onAlbumDeleted(album)
        refreshData()
    }

    override fun onAlbumDownloadComplete(album: Album?) {
        super.onAlbumDownloadComplete(album)
        refreshData()
    }

    override fun onDownloadChecked(album: Album?, checked: Boolean) {
        super.onDownloadChecked(album, checked)
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refreshData() {
        // When the cache is null, the adapter keeps its earlier albums but is still notified.
        albums = CachedData.downloadedAlbums
        albums?.let { albumsAdapter?.setAlbums(it) }
        albumsAdapter?.notifyDataSetChanged()
    }
}
