/*
 * Accessors on the player fragment's root view, each one running findViewById over its subtree on
 * every read. They cover image views, a seek bar, two RecyclerViews, download controls made of a
 * button with a progress bar, texts and a status image, and a set of views whose names begin with
 * closed. Because every access searches again, code that reads one of them many times, such as the
 * seek bar during playback, pays for a lookup each time.
 */
package kotlinx.android.synthetic.main.fragment_player.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.utils.JPPlayer

// View lookups for the layout fragment_player, in place of the Kotlin Android Extensions plugin.
val View.closedPanelNextImageView: ImageView get() = findViewById(R.id.closedPanelNextImageView)
/**
 * The closed-panel play and next controls are ImageViews, not buttons.
 */
val View.closedPanelPlayImageView: ImageView get() = findViewById(R.id.closedPanelPlayImageView)
val View.closedPanelTrackRateTextView: TextView get() = findViewById(R.id.closedPanelTrackRateTextView)
val View.closedPanelTrackTitleTextView: TextView get() = findViewById(R.id.closedPanelTrackTitleTextView)
val View.closedPlaybackControlsRelativeLayout: RelativeLayout get() = findViewById(R.id.closedPlaybackControlsRelativeLayout)
val View.closedPlayerContainerFrameLayout: FrameLayout get() = findViewById(R.id.closedPlayerContainerFrameLayout)
val View.closedPlayerLoadingProgressBar: ProgressBar get() = findViewById(R.id.closedPlayerLoadingProgressBar)
val View.playerAlbumImageView: ImageView get() = findViewById(R.id.playerAlbumImageView)
val View.playerContainerFrameLayout: FrameLayout get() = findViewById(R.id.playerContainerFrameLayout)
val View.playerDownloadButton: ImageButton get() = findViewById(R.id.playerDownloadButton)
/**
 * The download progress is shown twice, by this ProgressBar and by the text view on the next line.
 */
val View.playerDownloadProgressBar: ProgressBar get() = findViewById(R.id.playerDownloadProgressBar)
val View.playerDownloadProgressTextView: TextView get() = findViewById(R.id.playerDownloadProgressTextView)
val View.playerDownloadStatusImageView: ImageView get() = findViewById(R.id.playerDownloadStatusImageView)
val View.playerDownloadTextView: TextView get() = findViewById(R.id.playerDownloadTextView)
val View.playerDownloadableFilesHeaderTextView: TextView get() = findViewById(R.id.playerDownloadableFilesHeaderTextView)
val View.playerFakePlayerControls: RelativeLayout get() = findViewById(R.id.playerFakePlayerControls)
/**
 * This RecyclerView and the one at playerRecyclerView are two separate lists in the same layout.
 */
val View.playerFilesListRecyclerView: RecyclerView get() = findViewById(R.id.playerFilesListRecyclerView)
/**
 * JPPlayer is a view class from the app's utils package. The read throws ClassCastException if the
 * id names any other view.
 */
val View.playerJPPlayer: JPPlayer get() = findViewById(R.id.playerJPPlayer)
val View.playerRecyclerView: RecyclerView get() = findViewById(R.id.playerRecyclerView)
/**
 * This is a platform SeekBar.
 */
val View.playerSeekbar: SeekBar get() = findViewById(R.id.playerSeekbar)
val View.upperHalf: LinearLayout get() = findViewById(R.id.upperHalf)
