package kotlinx.android.synthetic.main.fragment_all_playlists.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import au.com.eldezo.eldezo.R

// View lookups for the layout fragment_all_playlists, in place of the Kotlin Android Extensions plugin.
val View.allPlaylistsRecyclerView: RecyclerView get() = findViewById(R.id.allPlaylistsRecyclerView)
