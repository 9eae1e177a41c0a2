/*
 * Shows the playlists held in CachedData as a vertical list and passes a tapped playlist's id to
 * the parent activity. onCreateView builds the adapter over the cached list, and updateData later
 * swaps in the current cached list. After each swap the playlists field and the adapter hold the
 * same list.
 */
package au.com.eldezo.eldezo.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.adapters.PlaylistsAdapter
import au.com.eldezo.eldezo.apis.CachedData
import au.com.eldezo.eldezo.models.Playlist
import au.com.eldezo.eldezo.utils.Crashlytics
import io.realm.internal.SyncObjectServerFacade
import kotlinx.android.synthetic.main.fragment_all_playlists.view.*
import java.util.Locale

class AllPlaylistsFragment : BaseFragment(), PlaylistsAdapter.OnPlaylistClickListener {

    private val name = "AllPlaylistsFragment"

    private lateinit var contentView: View
    private var playlists = arrayListOf<Playlist>()
    private var playlistsAdapter: PlaylistsAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        contentView = inflater.inflate(R.layout.fragment_all_playlists, container, false) ?: return null

        Crashlytics.log(name, "onCreateView")

        fragmentTitle = parentActivity?.getString(R.string.playlists)?.toUpperCase(Locale.getDefault())

        // Until the cache reports loaded, the list stays as the empty field initializer, so no
        // rows show until updateData runs.
        if (CachedData.playlistsLoaded) {
            playlists = CachedData.playlists
        }

        // The adapter is null when the fragment has no activity, and updateData then changes only
        // the field.
        playlistsAdapter = activity?.let { PlaylistsAdapter(playlists, it, this) }

        contentView.allPlaylistsRecyclerView.setHasFixedSize(true)
        contentView.allPlaylistsRecyclerView.setItemViewCacheSize(20)
        contentView.allPlaylistsRecyclerView.isDrawingCacheEnabled = true
        contentView.allPlaylistsRecyclerView.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        // With zero slots for view type 0, rows of that type are never pooled for reuse, and only
        // the item view cache of 20 holds detached rows.
        contentView.allPlaylistsRecyclerView.recycledViewPool.setMaxRecycledViews(0, 0)
        contentView.allPlaylistsRecyclerView.layoutManager = LinearLayoutManager(SyncObjectServerFacade.getApplicationContext())
        contentView.allPlaylistsRecyclerView.itemAnimator = null
        contentView.allPlaylistsRecyclerView.adapter = playlistsAdapter

        return contentView
    }

    override fun onPlaylistClick(playlist: Playlist?) {

        // A null playlist still calls openPlaylist, with a null id.
        parentActivity?.openPlaylist(playlist?.id)
    }

    /**
     * Reads the cache again on each call, so it can run after the cache changes to show the new
     * data.
     */
    fun updateData() {

        val playlists = CachedData.playlists
        this.playlists = playlists
        playlistsAdapter?.setPlaylistList(playlists)
    }
}
