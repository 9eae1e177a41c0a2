/*
 * Typed accessors for the stats layout. There is a drawer layout with a navigation view, a
 * toolbar, a sliding-up panel, three period buttons and text views for the values. Every read
 * calls findViewById again on the activity's current content, so a caller that needs a view often
 * can keep the result.
 */
package kotlinx.android.synthetic.main.activity_stats

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import au.com.eldezo.eldezo.R
import com.google.android.material.navigation.NavigationView
import com.sothree.slidinguppanel.SlidingUpPanelLayout

// View lookups for the layout activity_stats, in place of the Kotlin Android Extensions plugin.
val Activity.loader: ProgressBar get() = findViewById(R.id.loader)
/**
 * This is AndroidX appcompat's Toolbar, not android.widget.Toolbar. A cast to the platform class
 * would fail.
 */
val Activity.mainToolbar: Toolbar get() = findViewById(R.id.mainToolbar)
val Activity.openTimerButton: Button get() = findViewById(R.id.openTimerButton)
/**
 * This is a Material NavigationView, placed inside the drawer layout that the activity uses.
 */
val Activity.sidebarNavigationView: NavigationView get() = findViewById(R.id.sidebarNavigationView)
/**
 * This begins the value text views, one per statistic, whose names are used as they stand. They
 * are spread through the alphabetical list, at these lines and the ones further down.
 */
val Activity.statsBapValueTextView: TextView get() = findViewById(R.id.statsBapValueTextView)
val Activity.statsCallSessionsValueTextView: TextView get() = findViewById(R.id.statsCallSessionsValueTextView)
val Activity.statsCallsRatioValueTextView: TextView get() = findViewById(R.id.statsCallsRatioValueTextView)
val Activity.statsConnectsValueTextView: TextView get() = findViewById(R.id.statsConnectsValueTextView)
val Activity.statsDrawerLayout: DrawerLayout get() = findViewById(R.id.statsDrawerLayout)
val Activity.statsLapValueTextView: TextView get() = findViewById(R.id.statsLapValueTextView)
/**
 * This FrameLayout is a separate view from the ProgressBar named loader.
 */
val Activity.statsLoaderFrameLayout: FrameLayout get() = findViewById(R.id.statsLoaderFrameLayout)
val Activity.statsMapValueTextView: TextView get() = findViewById(R.id.statsMapValueTextView)
/**
 * The month, today and week buttons are three plain Buttons. Which of them counts as chosen isn't
 * recorded here.
 */
val Activity.statsPeriodMonthButton: Button get() = findViewById(R.id.statsPeriodMonthButton)
val Activity.statsPeriodTodayButton: Button get() = findViewById(R.id.statsPeriodTodayButton)
val Activity.statsPeriodWeekButton: Button get() = findViewById(R.id.statsPeriodWeekButton)
/**
 * This is the sothree SlidingUpPanelLayout, a third-party widget rather than a platform one.
 */
val Activity.statsSlidingLayout: SlidingUpPanelLayout get() = findViewById(R.id.statsSlidingLayout)
val Activity.toolbarTitleTextView: TextView get() = findViewById(R.id.toolbarTitleTextView)
