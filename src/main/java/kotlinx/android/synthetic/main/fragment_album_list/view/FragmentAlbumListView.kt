package kotlinx.android.synthetic.main.fragment_album_list.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import au.com.eldezo.eldezo.R

// View lookups for the layout fragment_album_list, in place of the Kotlin Android Extensions plugin.
val View.libraryAlbumsRecyclerView: RecyclerView get() = findViewById(R.id.libraryAlbumsRecyclerView)
