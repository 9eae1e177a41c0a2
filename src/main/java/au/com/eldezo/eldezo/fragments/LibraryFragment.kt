/*
 * Shows albums and categories in a RecyclerView, either the top-level categories when the fragment
 * has no arguments or the contents of one category named by the "categoryID" argument.
 * onCreateView fills the albums list from CachedData, or starts an API pull when the category is
 * not cached yet. refreshData and updateData rebuild that list the same way and push it to the
 * adapter. Download callbacks from BaseFragment either rebuild the list or update one row's
 * progress, using indices taken from albums.
 */
package au.com.eldezo.eldezo.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.adapters.AlbumsAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.utils.Crashlytics
import io.realm.internal.SyncObjectServerFacade
import kotlinx.android.synthetic.main.fragment_album_list.view.*
import java.util.ArrayList
import java.util.Locale

class LibraryFragment : BaseFragment() {
    private val name = "LibraryFragment"

    private var categoryID: String? = null

    private var albums: ArrayList<Album>? = null
    private var albumsAdapter: AlbumsAdapter? = null

    private lateinit var contentView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_album_list, container, false) ?: return null

        Crashlytics.log(name, "onCreateView")

        fragmentTitle = parentActivity?.getString(R.string.library)?.toUpperCase(Locale.getDefault())

        if (arguments != null) {
            categoryID = arguments?.getString("categoryID")
            Crashlytics.log("categoryID is $categoryID", name, "onCreateView")

            // categoryID is converted with toInt here and in the other builders, so a non-numeric
            // value throws NumberFormatException.
            categoryID?.let {
                // If the category is not in loadedCategories, assume that it is not cached
                if (CachedData.loadedCategories.contains(it.toInt())) {
                    albums = CachedData.getAlbumsInCategory(it)
                    // Albums are sorted newest first by publishedAt before the subcategories are
                    // added.
                    albums?.sortByDescending { album -> album.publishedAt }

                    // Each subcategory is inserted at index 0, so subcategories come before all
                    // albums and in reverse order. For example, categories [A, B] and albums [X,
                    // Y] give [B, A, X, Y].
                    CachedData.getCategoriesInCategory(it.toInt())?.forEach { category ->
                        albums?.add(0, category)
                    }
                } else {
                    // An empty list still lets an adapter be created, so later setAlbums calls
                    // have a target.
                    albums = ArrayList()

                    Crashlytics.log("sending a request to pull albums in category", name, "onCreateView")
                    parentActivity?.apiClient?.pullAlbumsInCategory(it.toInt(), 1)
                }
            }
        } else {
            albums = CachedData.getTopLevelCategories()
        }

        // The adapter stays null if there is no list or no activity. Every later adapter call uses
        // ?., so those calls then do nothing.
        albumsAdapter = if (albums != null && activity != null)  AlbumsAdapter(albums!!, activity!!, this) else null

        contentView.libraryAlbumsRecyclerView.setHasFixedSize(true)
        contentView.libraryAlbumsRecyclerView.setItemViewCacheSize(20)
        contentView.libraryAlbumsRecyclerView.isDrawingCacheEnabled = true
        contentView.libraryAlbumsRecyclerView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // Disable view recycling for the default view type
        contentView.libraryAlbumsRecyclerView.recycledViewPool.setMaxRecycledViews(0, 0)
        contentView.libraryAlbumsRecyclerView.layoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        contentView.libraryAlbumsRecyclerView.itemAnimator = null
        contentView.libraryAlbumsRecyclerView.adapter = albumsAdapter

        return contentView
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshData() {
        // The stored categoryID decides between a category view and the top-level view; arguments
        // are not read again here, unlike updateData.
        if (categoryID != null) {
            albums = CachedData.getAlbumsInCategory(categoryID)
            albums?.sortByDescending { album -> album.publishedAt }
            CachedData.getCategoriesInCategory(categoryID?.toInt())?.forEach { category ->
                albums?.add(0, category)
            }
        } else {
            albums = CachedData.getTopLevelCategories()
        }

        albums?.let { albumsAdapter?.setAlbums(it) }
        albumsAdapter?.notifyDataSetChanged()
    }

    override fun setAlbumDownloadProgress(album: Album?, trackProgress: Int) {
        super.setAlbumDownloadProgress(album, trackProgress)
        // If albums is null the method returns at once. Otherwise only the first row whose id
        // matches is updated, and the loop stops there.
        for (i in 0 until (albums?.size ?: return)) {
            if (albums!![i].id == album?.id) {
                // A progress value of -1 resets the row's progress to 0 instead of storing -1.
                if (trackProgress != -1) {
                    albums!![i].downloadProgress = trackProgress
                    albumsAdapter?.notifyItemChanged(i)
                } else {
                    albums!![i].downloadProgress = 0
                    albumsAdapter?.notifyItemChanged(i)
                }

                break
            }
        }
    }

    override fun onAlbumDownloadComplete(album: Album?) {
        super.onAlbumDownloadComplete(album)
        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDownloadComplete")

        // The whole list is rebuilt from the cache rather than just one row, so that the row can
        // show the album's new state.
        refreshData()
    }

    override fun onDownloadChecked(album: Album?, checked: Boolean) {
        super.onDownloadChecked(album, checked)
        Crashlytics.log("Album titled ${album?.title}, checked is $checked", name, "onDownloadChecked")

        refreshData()
    }

    override fun onAlbumDeleted(album: Album?) {
        super.onAlbumDeleted(album)
        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDeleted")
        
        refreshData()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateData() {
        // categoryID is read from the arguments again, which overwrites the field before the list
        // is rebuilt.
        if (arguments != null) {
            categoryID = arguments?.getString("categoryID")

            albums = CachedData.getAlbumsInCategory(categoryID)
            albums?.sortByDescending { album -> album.publishedAt }

            // This uses the same ordering as onCreateView: albums sorted newest first, then
            // subcategories inserted ahead of them in reverse order.
            CachedData.getCategoriesInCategory(categoryID?.toInt())?.forEach { category ->
                albums?.add(0, category)
            }
        } else {
            albums = CachedData.getTopLevelCategories()
        }

        albums?.let { albumsAdapter?.setAlbums(it) }
        albumsAdapter?.notifyDataSetChanged()
    }
}
