/*
 * Shows the cached new albums in a vertical list, optionally narrowed to audio or video albums by
 * a spinner, and shows the release date of the album at the top of the list. onCreate fills the
 * spinner labels, and onCreateView builds the spinner, list, layout manager and adapter. Filter
 * changes, resume, deletion, download completion and download toggles all go through updateData.
 * updateData recomputes the filtered list, keeps it in renderedAlbums and hands it to the adapter.
 * Progress callbacks look the album up in that same list by id and redraw only its row.
 * setPublishedDate reads the lateinit view, so it only runs once onCreateView has set it.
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
import au.com.eldezo.eldezo.utils.SelectionSpinner
import io.realm.internal.SyncObjectServerFacade
import java.util.Locale

class NewSectionFragment: BaseFragment(), SelectionSpinner.OnSelectListener {
    // region Properties

    private val name = "NewSectionFragment"
    /**
     * Localized spinner labels in audio-then-video order; spinner indexes are positions in this
     * list.
     */
    private val filterItems = arrayListOf<String>()
    /**
     * Lowercased copies of the chosen labels, matched against each album's lowercased type name.
     */
    private val selectedFilters = arrayListOf<String>()
    private var renderedAlbums: List<Album>? = null
    private var albumsAdapter: AlbumsAdapter? = null
    private lateinit var contentView: View
    // region Private Functions

    private fun getFilteredAlbums(): ArrayList<Album> {

        val filteredAlbums = arrayListOf<Album>()

        // With no filter chosen, the cached list is returned as is, so an empty selection shows
        // every album.
        if (selectedFilters.isEmpty()) {
            return CachedData.newAlbums
        }
        else {
            CachedData.newAlbums.forEach { album ->
                val type = if (album.isVideoAlbum) R.string.type_video else R.string.type_audio
                // Matching goes through the same string resources as the labels: a video album
                // gives the lowercased type_video text, which equals the lowercased spinner label
                // for video. If parentActivity is null, typeName is null and no album matches.
                val typeName = parentActivity?.getString(type)?.lowercase(Locale.getDefault())
                if (selectedFilters.contains(typeName)) {
                    filteredAlbums.add(album)
                }
            }
            return filteredAlbums
        }

    }

    private var linearLayoutManager: LinearLayoutManager? = null
    private fun setPublishedDate() {

        // Returns early while no layout manager exists yet. A position of -1, which is reported
        // when no row is visible, is moved to 0.
        var albumPositionToShow = linearLayoutManager?.findFirstVisibleItemPosition() ?: return
        if (albumPositionToShow < 0) {
            albumPositionToShow = 0
        }

        // A null item, for example from an empty list, clears the date text.
        when(val album = albumsAdapter?.getItem(albumPositionToShow)) {
            null -> contentView.findViewById<TextView>(R.id.publishedDateTextView).text = null
            else -> contentView.findViewById<TextView>(R.id.publishedDateTextView).text = album.released
        }

    }

    // endregion
    // region Functions

    override fun onAlbumDeleted(album: Album?) {
        super.onAlbumDeleted(album)
        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDeleted")
        // Each album event rebuilds the filtered list, since the change can affect which rows are
        // shown.
        updateData()
    }

    override fun onAlbumDownloadComplete(album: Album?) {
        super.onAlbumDownloadComplete(album)
        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDownloadComplete")
        updateData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filterItems.add(getString(R.string.type_audio))
        filterItems.add(getString(R.string.type_video))

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        contentView = inflater.inflate(R.layout.fragment_new_section, container, false) ?: return null

        Crashlytics.log(name, "onCreateView")

        // Title
        fragmentTitle = parentActivity?.getString(R.string.new_albums)?.uppercase(Locale.getDefault())

        // Filter
        contentView.findViewById<SelectionSpinner>(R.id.filterSpinner).addOnSelectListener(this)
        contentView.findViewById<SelectionSpinner>(R.id.filterSpinner).setItems(filterItems)

        // Recycler View
        renderedAlbums = CachedData.newAlbums
        contentView.findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).setHasFixedSize(true)
        contentView.findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).setItemViewCacheSize(20)
        contentView.findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).setDrawingCacheEnabled(true)
        contentView.findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH)
        // Kept in a field so setPublishedDate can ask it for the first visible row.
        linearLayoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        contentView.findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).setLayoutManager(linearLayoutManager)
        contentView.findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).setItemViewCacheSize(0)
        // The pool keeps no recycled views of view type 0, so rows of that type are inflated anew.
        contentView.findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).getRecycledViewPool().setMaxRecycledViews(0, 0)

        // The adapter stays null when there is no cached list or no activity; every later adapter
        // call uses a safe call, so these calls then do nothing.
        albumsAdapter = renderedAlbums?.let { albums ->
            activity?.let { parentActivity ->
                AlbumsAdapter(ArrayList(albums), parentActivity, this)
            }
        }

        contentView.findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).setAdapter(albumsAdapter)
        contentView.findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).setItemAnimator(null)
        // The date label follows scrolling; the extra call after this sets it for the first
        // screen.
        contentView.findViewById<RecyclerView>(R.id.newAlbumsRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                setPublishedDate()
            }
        })
        setPublishedDate()

        return contentView

    }

    override fun onDownloadChecked(album: Album?, checked: Boolean) {
        super.onDownloadChecked(album, checked)
        Crashlytics.log("Album titled ${album?.title}, checked is $checked", name, "onDownloadChecked")
        updateData()
    }

    override fun onItemsSelected(selectedIndexes: List<Int>?) {
        selectedFilters.clear()
        // Each index selects a label from filterItems. For example, indexes [1] select the video
        // label, so only video albums remain. An empty list clears the filter.
        selectedIndexes?.forEach { index ->
            selectedFilters.add(filterItems[index].lowercase(Locale.getDefault()))
        }
        updateData()
    }

    override fun onResume() {
        super.onResume()
        updateData()
    }

    override fun setAlbumDownloadProgress(album: Album?, trackProgress: Int) {

        super.setAlbumDownloadProgress(album, trackProgress)

        renderedAlbums?.let { albums ->

            albums.forEachIndexed { index, albumAtIndex ->

                if (albumAtIndex.id == album?.id) {

                    // A progress of -1 sets progress to 0 without redrawing the row. Any other
                    // value is stored and only that row is redrawn. The loop stops at the first
                    // album whose id matches.
                    when (trackProgress) {
                        -1 -> albumAtIndex.downloadProgress = 0
                        else -> {
                            albumAtIndex.downloadProgress = trackProgress
                            albumsAdapter?.notifyItemChanged(index)
                        }
                    }

                    return

                }

            }

        }

    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateData() {
        // Progress updates look rows up in renderedAlbums, so it holds the list the adapter shows.
        val filteredAlbums = getFilteredAlbums()
        renderedAlbums = filteredAlbums
        albumsAdapter?.setAlbums(filteredAlbums)
        // The whole list is redrawn, because filtering can add or remove rows anywhere.
        albumsAdapter?.notifyDataSetChanged()
    }

    // endregion

}
