/*
 * Shows playlists as rows with a title and an image loaded through Utils.loadImage, and reports a
 * tap anywhere on a row to the OnPlaylistClickListener given at construction. The list starts as
 * the constructor argument and is swapped wholesale by setPlaylistList, which redraws every row.
 */
package au.com.eldezo.eldezo.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.models.Playlist
import au.com.eldezo.eldezo.utils.Utils

class PlaylistsAdapter(
    private var playlistList : ArrayList<Playlist>,
    private val activity: Activity,
    listener: OnPlaylistClickListener
) : RecyclerView.Adapter<PlaylistsAdapter.PlaylistViewHolder>() {

    private val playlistClickListener: OnPlaylistClickListener = listener

    override fun getItemCount(): Int {
        return playlistList.size
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        // Ignores positions past the current list, so a late bind after the list shrank leaves the
        // row unchanged rather than throwing.
        if (position >= playlistList.size) {
            return
        }
        val playlist = playlistList[position]

        holder.playlistTitle.text = playlist.title
        Utils.loadImage(playlist.image, holder.playlistImageView)

        // Replacing the click listener on each bind ties a recycled cell to the playlist it now
        // shows.
        holder.entireCell.setOnClickListener {
            playlistClickListener.onPlaylistClick(playlist)
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.playlist_list_row, parent, false)

        return PlaylistViewHolder(view)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setPlaylistList(playlistList: ArrayList<Playlist>) {
        // Stores the given list by reference; edits made to it later show only after another
        // notify call.
        this.playlistList = playlistList
        notifyDataSetChanged()
    }

    /**
     * Views are public so onBindViewHolder can fill them directly; the ids must exist in
     * playlist_list_row or findViewById fails when the holder is built.
     */
    inner class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val entireCell: RelativeLayout = view.findViewById(R.id.playlist_item_parent)
        val playlistImageView: ImageView = view.findViewById(R.id.playlist_list_icon)
        val playlistTitle: TextView = view.findViewById(R.id.playlist_list_title)
    }

    interface OnPlaylistClickListener {
        fun onPlaylistClick(playlist: Playlist?)
    }

}
