/*
 * Shows one cached playlist: the playlistID argument selects a Playlist from CachedData, whose
 * album IDs are resolved to Album objects that fill a RecyclerView through AlbumsAdapter, with
 * this fragment passed in as the adapter's third argument. The header button starts or cancels
 * album downloads through the BaseFragment callbacks. The callbacks for a download choice, a
 * finished download and a deletion each re-read the albums from CachedData and hand them to the
 * adapter. Progress updates instead change the held Album objects in place and rebind one row.
 * Each of these paths looks up views in contentView, so they rely on onCreateView having run
 * first.
 */
package au.com.eldezo.eldezo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.adapters.AlbumsAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Album
import au.com.eldezo.eldezo.models.Playlist
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.Utils

import io.realm.internal.SyncObjectServerFacade

class PlaylistFragment : BaseFragment() {

    /**
     * Assigned in onCreateView. The download button listener and updateData find their views
     * through it.
     */
    private lateinit var contentView: View
    /**
     * The current snapshot from CachedData. updateData replaces it and hands the same list to the
     * adapter, and setAlbumDownloadProgress edits its entries.
     */
    private var albums: ArrayList<Album>? = null
    private var playlist: Playlist? = null
    private var albumsAdapter: AlbumsAdapter? = null

    private val name = "PlaylistFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        contentView = inflater.inflate(R.layout.fragment_playlist, container, false) ?: return null

        Crashlytics.log(name, "onCreateView")

        fragmentTitle = ""

        val args = arguments
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent, so a missing argument looks up
            // playlist 0.
            val id = args.getInt("playlistID")
            playlist = CachedData.getPlaylistWithID(id)
        }

        // Without album IDs the method returns the bare layout before any label, button or list
        // is set up.
        if (playlist?.albumIDs != null) {
            // The safe cast yields null when albumIDs is not an ArrayList.
            albums = CachedData.getAlbumsWithIDs(playlist?.albumIDs as? ArrayList<Int>)
        } else {
            return contentView
        }

        //Set the label
        contentView.findViewById<TextView>(R.id.playlistTitleTextView).text = playlist?.title

        // Set the label
        contentView.findViewById<TextView>(R.id.playlistDescriptionTextView).text =
            playlist?.description

        //Load the image
        Utils.loadImage(playlist?.image, contentView.findViewById<ImageView>(R.id.playlistImageView))

        // One album with status "none" makes the tap download every album still "none"; otherwise
        // every album is cancelled or removed. For statuses [downloaded, none, downloaded] only the
        // second album gets a call, with true.
        contentView.findViewById<ImageButton>(R.id.playlistDownloadButton).setOnClickListener {
            val checked = albums?.any { it.downloadStatus == "none" } == true
            albums?.let {
                for (album in it) {
                    if (!checked || album.downloadStatus == "none") {
                        onDownloadChecked(album, checked)
                    }
                }
            }
            // This runs after the loop, so it replaces the icon that each updateData call inside
            // onDownloadChecked has just set.
            contentView.findViewById<ImageButton>(R.id.playlistDownloadButton)
                .setImageResource(
                    if (checked)
                        R.drawable.ic_outline_close
                    else
                        R.drawable.ic_down_arrow
                )
        }

        // Set the recycler view
        albumsAdapter = if (albums != null && activity != null) AlbumsAdapter(
            albums as ArrayList<Album>,
            activity!!,
            this
        ) else null

        contentView.findViewById<RecyclerView>(R.id.playlistAlbumsRecyclerView).setHasFixedSize(true)
        // Keeps up to 20 off-screen rows bound. Combined with a view-type-0 pool of size 0 below,
        // rows beyond that cache are discarded rather than recycled.
        contentView.findViewById<RecyclerView>(R.id.playlistAlbumsRecyclerView).setItemViewCacheSize(20)

        contentView.findViewById<RecyclerView>(R.id.playlistAlbumsRecyclerView).isDrawingCacheEnabled = true
        contentView.findViewById<RecyclerView>(R.id.playlistAlbumsRecyclerView).setDrawingCacheQuality(
                View.DRAWING_CACHE_QUALITY_HIGH)
        contentView.findViewById<RecyclerView>(R.id.playlistAlbumsRecyclerView).recycledViewPool.setMaxRecycledViews(0, 0)

        contentView.findViewById<RecyclerView>(R.id.playlistAlbumsRecyclerView).layoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        // With no animator, the frequent notifyItemChanged calls from progress updates redraw rows
        // without a change animation.
        contentView.findViewById<RecyclerView>(R.id.playlistAlbumsRecyclerView).itemAnimator = null
        contentView.findViewById<RecyclerView>(R.id.playlistAlbumsRecyclerView).adapter = albumsAdapter

        return contentView
    }

    /**
     * The button loop calls this once per album it touches. Three albums in status "none"
     * therefore cause three full refreshes.
     */
    override fun onDownloadChecked(album: Album?, checked: Boolean) {
        super.onDownloadChecked(album, checked)
        Crashlytics.log("Album titled ${album?.title}, checked is $checked", name, "onDownloadChecked")

        updateData()
    }

    override fun onAlbumDownloadComplete(album: Album?) {
        super.onAlbumDownloadComplete(album)

        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDownloadComplete")
        updateData()
    }

    override fun onAlbumDeleted(album: Album?) {
        super.onAlbumDeleted(album)

        Crashlytics.log("Album titled ${album?.title}", name, "onAlbumDeleted")
        updateData()
    }

    /**
     * Reloads the albums and sets the button icon. The icon is the close icon only when no album
     * has a status other than "downloaded". For [downloaded, downloading] it shows the down arrow.
     * An empty or null list leaves allSelected true and shows the close icon. With no albumIDs,
     * nothing changes.
     */
    private fun updateData() {
        var allSelected = true

        if (playlist?.albumIDs != null) {
            albums = CachedData.getAlbumsWithIDs(playlist?.albumIDs as? ArrayList<Int>)

            albums?.let{newAlbums ->
                albumsAdapter?.setAlbums(albums = newAlbums)

                for (album in newAlbums) {
                    if (album.downloadStatus != "downloaded") {
                        allSelected = false
                    }
                }
            }

            contentView.findViewById<ImageButton>(R.id.playlistDownloadButton).setImageResource(
                if (allSelected)
                    R.drawable.ic_outline_close
                else
                    R.drawable.ic_down_arrow
            )
        }
    }

    // Download updates relevant to this fragment
    override fun setAlbumDownloadProgress(album: Album?, trackProgress: Int) {
        super.setAlbumDownloadProgress(album, trackProgress)

        // The local copy gives a non-null list for the loop even though the field is mutable.
        val albums = albums ?: return
        for ((index, listAlbum) in albums.withIndex()) {

            if (listAlbum.id == album?.id) {
                // A progress of -1 resets the stored value to 0 and returns before notifying the
                // adapter.
                if (trackProgress == -1) {
                    listAlbum.downloadProgress = 0

                    return
                } else {
                    listAlbum.downloadProgress = trackProgress
                }

                // Rebinds only the matching row rather than the whole list.
                albumsAdapter?.notifyItemChanged(index)

                return
            }
        }
    }
}
