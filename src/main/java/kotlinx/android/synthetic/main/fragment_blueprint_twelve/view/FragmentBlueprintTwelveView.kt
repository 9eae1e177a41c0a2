/*
 * These accessors extend View, not Activity, so a fragment calls them on its inflated root view.
 * Each read searches that view's subtree again.
 */
package kotlinx.android.synthetic.main.fragment_blueprint_twelve.view

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import au.com.eldezo.eldezo.R

// View lookups for the layout fragment_blueprint_twelve, in place of the Kotlin Android Extensions plugin.
val View.bluePrintAlbumsMessenger: TextView get() = findViewById(R.id.bluePrintAlbumsMessenger)
val View.bluePrintAlbumsRecyclerView: RecyclerView get() = findViewById(R.id.bluePrintAlbumsRecyclerView)
/**
 * These two are RelativeLayouts. Reading either one as another layout type fails at the cast.
 */
val View.bpFakePlayerControls: RelativeLayout get() = findViewById(R.id.bpFakePlayerControls)
val View.bpPlayerContainerRelativeLayout: RelativeLayout get() = findViewById(R.id.bpPlayerContainerRelativeLayout)
/**
 * The fullscreen and play controls are ImageButtons, not plain Buttons.
 */
val View.bpPlayerFullscreenButton: ImageButton get() = findViewById(R.id.bpPlayerFullscreenButton)
val View.bpPlayerPlayImageButton: ImageButton get() = findViewById(R.id.bpPlayerPlayImageButton)
/**
 * This is the platform VideoView, looked up by id like the rest.
 */
val View.bpPlayerVideoView: VideoView get() = findViewById(R.id.bpPlayerVideoView)
