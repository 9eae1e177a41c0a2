/*
 * Shows KPI statistics for today, the last week or the current month, with a sliding-up panel that
 * hosts KpiTimerFragment and a side drawer for navigation. Each onStart selects today and calls
 * loadPeriodStats, which builds Sydney-time date strings and asks ApiClient for the figures. As
 * RequestListener, the activity receives the results: it hides the loaders, passes the action or
 * error to the fragment, and fills the value text views. The fragment's tracker state is saved on
 * pause, destroy, back and training navigation, and loaded on resume. onExpired clears preferences
 * except the last user and restarts at IntroActivity.
 */
package au.com.eldezo.eldezo.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.apis.ApiClient
import au.com.eldezo.eldezo.apis.RequestListener
import au.com.eldezo.eldezo.fragments.KpiTimerFragment
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.PreferencesHelper
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonObject
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import io.intercom.android.sdk.Intercom
import java.util.Calendar
import java.util.TimeZone
import kotlinx.android.synthetic.main.activity_stats.*
import retrofit2.Response

class StatsActivity: AppCompatActivity(), RequestListener,
        NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Tag passed to every Crashlytics.log call from this screen.
     */
    private val name: String = "StatsActivity"
    /**
     * Read once in onCreate, so a subscription change while this activity lives does not alter the
     * sidebar until it is recreated.
     */
    private var hasSubscription: Boolean = false
    /**
     * Kept so lifecycle callbacks and API results can be forwarded to the fragment in the sliding
     * panel.
     */
    private var kpiTimerFragment: KpiTimerFragment? = null
    /**
     * Must be assigned in onCreate before onStart calls loadPeriodStats, or the lateinit access
     * throws.
     */
    private lateinit var apiClient: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stats)
        Crashlytics.log(name, "onCreate")
        hasSubscription = PreferencesHelper().getBoolean("keyHasActiveSubscription")
        openTimerButton.setOnClickListener(this)
        toolbarTitleTextView.setText(R.string.action_stats_tracker)
        setSupportActionBar(mainToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_menu)

        // Side bar management
        val hasBlueprintPermission = PreferencesHelper().getStringSet("keyApiPermissions").contains("blueprint")
        val hasEvent = PreferencesHelper().getBoolean("eventAccessEnabled")
        // Login and create-account items appear only when both flags hold; the blueprint
        // permission alone, with event access false, hides both.
        val showAuthItems = hasBlueprintPermission && hasEvent
        sidebarNavigationView.setNavigationItemSelectedListener(this)
        val sidebar = sidebarNavigationView?.menu
        sidebar?.findItem(R.id.sidebar_login)?.isVisible = showAuthItems
        sidebar?.findItem(R.id.sidebar_create_account)?.isVisible = showAuthItems
        // The call timer and stats items show with a subscription and purchase shows without one,
        // so exactly one of the two groups is visible.
        sidebar?.findItem(R.id.sidebar_call_timer)?.isVisible = hasSubscription
        sidebar?.findItem(R.id.sidebar_stats_tracker)?.isVisible = hasSubscription
        sidebar?.findItem(R.id.sidebar_purchase)?.isVisible = !hasSubscription

        // Sliding panel fragment management
        kpiTimerFragment = KpiTimerFragment()
        // onBackPressed never calls super, so the back key never pops this back-stack entry.
        supportFragmentManager.beginTransaction()
                .replace(R.id.slidingFragmentContainerFrameLayout, kpiTimerFragment as Fragment)
                .addToBackStack(null)
                .commit()

        // The activity itself is passed in and implements RequestListener, which receives the
        // getKpiStats results below.
        apiClient = ApiClient(this)

        // Various button on click listeners
        statsPeriodTodayButton.setOnClickListener(this)
        statsPeriodWeekButton.setOnClickListener(this)
        statsPeriodMonthButton.setOnClickListener(this)

        // Leave the tracker open if it should be open
        if (PreferencesHelper().getBoolean("kpiTrackerIsRunning")) {
            // Reopens the timer panel when the stored flag says the tracker was running when the
            // screen was last left.
            statsSlidingLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        }
    }

    override fun onBackPressed() {
        // The first back press only collapses an expanded panel; only when it is not expanded does
        // back save state, cancel the fragment's timer and finish.
        if (statsSlidingLayout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            statsSlidingLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
            toolbarTitleTextView.setText(R.string.action_stats_tracker)
        } else {
            kpiTimerFragment?.saveTrackerState()
            kpiTimerFragment?.timer?.cancel()
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onStart() {
        super.onStart()
        // Checked by menu position, not id; position 2 matches the stats tracker item used in
        // onNavigationItemSelected, so reordering the menu changes which item is checked.
        sidebarNavigationView.menu.getItem(2).isChecked = true
        // Every start reloads today's figures, so a week or month choice made earlier is reset
        // when the user returns.
        loadPeriodStats(R.id.statsPeriodTodayButton)
        setActivePeriod(statsPeriodTodayButton)
        kpiTimerFragment?.layoutRefresh()

        // Open the timer if appropriate
        val openTimerExtra : Int = intent.getIntExtra("open_timer", 0)
        // The stats title is set first as the default and replaced only when the timer opens.
        toolbarTitleTextView.setText(R.string.action_stats_tracker)
        if (openTimerExtra == 1) {
            statsSlidingLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
            sidebarNavigationView.menu.getItem(1).isChecked = true
            toolbarTitleTextView.setText(R.string.action_call_timer)
        }
    }

    /**
     * One listener serves the timer button and all three period buttons, dispatched by view id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.openTimerButton -> {
                statsSlidingLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                toolbarTitleTextView.setText(R.string.action_call_timer)
                sidebarNavigationView.menu.getItem(1).isChecked = true
            }
            R.id.statsPeriodTodayButton -> {
                setActivePeriod(statsPeriodTodayButton)
                loadPeriodStats(R.id.statsPeriodTodayButton)
            }
            R.id.statsPeriodWeekButton -> {
                setActivePeriod(statsPeriodWeekButton)
                loadPeriodStats(R.id.statsPeriodWeekButton)
            }
            R.id.statsPeriodMonthButton -> {
                setActivePeriod(statsPeriodMonthButton)
                loadPeriodStats(R.id.statsPeriodMonthButton)
            }
        }
    }

    override fun onLoading() {
        // runOnUiThread runs the change on the main thread, directly if already there.
        runOnUiThread{
            loader.visibility = View.VISIBLE
        }
    }

    override fun onSuccess(response: Response<JsonObject>?, action: String?) {
        // The fragment sees every successful action first; this activity acts only on
        // "getKpiStats".
        kpiTimerFragment?.onSuccess(action)
        runOnUiThread{
            loader.visibility = View.GONE
        }
        when(action){
            "getKpiStats" -> {
                runOnUiThread{
                    statsLoaderFrameLayout.visibility = View.INVISIBLE
                }
                val body = response?.body()
                body?.let {
                    // Both "data" and "appointments" must be JSON objects; a missing or
                    // differently typed value makes the cast throw.
                    val data = body.get("data") as JsonObject
                    // JsonElement.toString gives the JSON text, so a number shows bare while a
                    // JSON string keeps its quotes.
                    val sessionCount = data.get("sessions").toString()
                    val connects = data.get("connects").toString()
                    val callsRatio = data.get("calls_ratio").toString()
                    val appointments = data.get("appointments") as JsonObject

                    val bap = appointments.get("bap").toString()
                    val map = appointments.get("map").toString()
                    val lap = appointments.get("lap").toString()


                    statsCallSessionsValueTextView.setText(sessionCount)
                    statsConnectsValueTextView.setText(connects)
                    // The doubled percent sign is a literal percent, so a ratio of 42 displays as
                    // "42%".
                    statsCallsRatioValueTextView.setText("%s%%".format(callsRatio))
                    statsBapValueTextView.setText(bap)
                    statsMapValueTextView.setText(map)
                    statsLapValueTextView.setText(lap)
                }
            }
        }
    }

    /**
     * Hides both loaders, logs the response and hands the error's string resource id to the
     * fragment.
     */
    override fun onFailure(response: Response<JsonObject>?, stringResID: Int) {
        runOnUiThread {
            loader.visibility = View.GONE
        }
        Crashlytics.log(response?.toString(), name, "onFailure")
        kpiTimerFragment?.onFailure(stringResID)
        statsLoaderFrameLayout.visibility = View.INVISIBLE
    }

    /**
     * Unlike onFailure, nothing is forwarded to the fragment here.
     */
    override fun onValidationFailure(response: Response<JsonObject>?) {
        runOnUiThread{
            loader.visibility = View.GONE
        }
        Crashlytics.log(response?.toString(), name, "onValidationFailure")
        statsLoaderFrameLayout.visibility = View.INVISIBLE
    }

    /**
     * Called on an expired session: signs out of Intercom, wipes stored preferences and returns to
     * the intro screen.
     */
    override fun onExpired() {
        Crashlytics.log("401 Error, Attempting to sign out and redirect to login", name, "getKpiStats")
        // Log out and redirect to login screen
        Intercom.client().logout()
        // Read before clear() so the last user survives the wipe and is written back.
        val lastUser = PreferencesHelper().getString("keyLastUser")
        PreferencesHelper().clear()
        PreferencesHelper().putString("keyLastUser", lastUser)
        val intent = Intent(this, IntroActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes this activity's task and makes IntroActivity its new
        // root.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        // Saved before super.onDestroy so the fragment still exists when its state is written.
        kpiTimerFragment?.saveTrackerState()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem) : Boolean {
        return when (item.itemId) {
            // The home button shows the menu icon set in onCreate and opens the drawer instead of
            // navigating up.
            android.R.id.home -> {
                statsDrawerLayout.openDrawer(GravityCompat.START)
                true
            }
            R.id.action_settings -> {
                val settingsIntent = Intent(this, SettingsActivity::class.java)
                startActivity(settingsIntent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        // Restores the tracker state that onPause saved.
        kpiTimerFragment?.loadTrackerState()
        super.onResume()
    }

    override fun onPause() {
        kpiTimerFragment?.saveTrackerState()
        super.onPause()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Built for every selection but started only by the login and create-account branches.
        val slideIntent = Intent(this, IntroActivity::class.java)
        var selectedItem: MenuItem? = null
        when (item.itemId) {
            R.id.sidebar_login -> {
                slideIntent.putExtra("goToLogin", true)
                startActivity(slideIntent)
                return true
            }
            R.id.sidebar_create_account -> {
                slideIntent.putExtra("goToCreateAccount", true)
                startActivity(slideIntent)
                return true
            }
            // Only this branch and the stats tracker branch reach the check and drawer close
            // below; every other branch returns straight away.
            R.id.sidebar_call_timer -> {
                statsSlidingLayout.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                toolbarTitleTextView.setText(R.string.action_call_timer)
                selectedItem = sidebarNavigationView.menu.getItem(1)
            }
            // Collapsing the panel shows the stats again, and position 2 is checked as in onStart.
            R.id.sidebar_stats_tracker -> {
                statsSlidingLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                toolbarTitleTextView.setText(R.string.action_stats_tracker)
                selectedItem = sidebarNavigationView.menu.getItem(2)
            }
            R.id.sidebar_training -> {
                // Saves state and cancels the timer as a final back press does, then makes
                // MainActivity the root of a new task.
                kpiTimerFragment?.saveTrackerState()
                kpiTimerFragment?.timer?.cancel()
                val mainActivityIntent = Intent(this, MainActivity::class.java)
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(mainActivityIntent)
                return true
            }
            R.id.sidebar_support -> {
                Intercom.client().displayMessenger()
                return true
            }
            R.id.sidebar_help -> {
                Intercom.client().displayHelpCenter()
                return true
            }
            else -> return true
        }
        selectedItem?.isChecked = true

        statsDrawerLayout.closeDrawers()
        return true
    }

    /**
     * All three buttons are first reset to the transparent blue style, then the given one is
     * filled white; passing null leaves none highlighted.
     */
    fun setActivePeriod(periodBtn: Button?) {
        statsPeriodTodayButton.setBackgroundResource(R.drawable.bordered_button_transparent)
        statsPeriodTodayButton.setTextColor(resources.getColor(R.color.colorBlue, null))
        statsPeriodWeekButton.setBackgroundResource(R.drawable.bordered_button_transparent)
        statsPeriodWeekButton.setTextColor(resources.getColor(R.color.colorBlue, null))
        statsPeriodMonthButton.setBackgroundResource(R.drawable.bordered_button_transparent)
        statsPeriodMonthButton.setTextColor(resources.getColor(R.color.colorBlue, null))

        periodBtn?.setBackgroundResource(R.drawable.bordered_button)
        periodBtn?.setTextColor(resources.getColor(R.color.colorWhite, null))
    }

    /**
     * period is a button id; any id other than week or month, including today's, keeps the start
     * equal to the end date.
     */
    fun loadPeriodStats(period: Int) {
        val calendar = Calendar.getInstance()
        val tz = TimeZone.getTimeZone("Australia/Sydney")
        // Dates always follow Sydney time, whatever the device's zone.
        calendar.timeZone = tz
        // MONTH is zero-based, hence the +1; fields are not zero-padded, so month index 2, day 5
        // gives "yyyy-3-5".
        var startDate = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}-${calendar.get(Calendar.DAY_OF_MONTH)}"
        val endDate = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}-${calendar.get(Calendar.DAY_OF_MONTH)}"
        statsLoaderFrameLayout.visibility = View.VISIBLE
        when (period) {
            R.id.statsPeriodWeekButton -> {
                // Year and month are read before the calendar is moved back, so the start date
                // keeps the current year and month.
                val currentYear = calendar.get(Calendar.YEAR)
                val currentMonth = calendar.get(Calendar.MONTH)
                // Six days back plus today spans seven days; on the 20th this lands on the 14th,
                // which becomes the start.
                calendar.add(Calendar.DAY_OF_MONTH, -6)
                // A week reaching back into the previous month starts on the first of the current month
                val dayVal = if ((currentMonth > 0 && currentMonth > calendar.get(Calendar.MONTH)) ||
                        currentMonth == 0 && currentMonth < calendar.get(Calendar.MONTH)) 1 else calendar.get(Calendar.DAY_OF_MONTH)
                startDate = "$currentYear-${currentMonth + 1}-$dayVal"
            }
            R.id.statsPeriodMonthButton -> {
                // Starts on the first of the current month; this branch does not move the
                // calendar.
                startDate = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}-01"
            }
        }

        // The end date is always today.
        apiClient.getKpiStats(startDate, endDate)
    }

    /**
     * Undoes what the open timer button does: collapses the panel, restores the stats title and
     * checks the item at position 2.
     */
    fun closeKpiTimerLayout() {
        statsSlidingLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        toolbarTitleTextView.setText(R.string.action_stats_tracker)
        sidebarNavigationView.menu.getItem(2).isChecked = true
    }
}
