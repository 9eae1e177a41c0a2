/*
 * Runs a 45-minute countdown alongside five tap counters, keeps both across view rebuilds through
 * PreferencesHelper, and sends a finished session through ApiClient. Clicks land in onClick, which
 * changes a count or drives the timer and then calls layoutRefresh to redraw the counts, the
 * play/pause icon and the progress bar from the in-memory fields. onStart reads the stored state
 * back with loadTrackerState, so taps reach storage only when saveTrackerState is called.
 * resetTrackerState writes the defaults, and onSuccess clears the stored state after a save. Every
 * view lookup goes through contentView, so the UI methods need onCreateView to have run first.
 */
package au.com.eldezo.eldezo.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.activity.StatsActivity
import au.com.eldezo.eldezo.apis.ApiClient
import au.com.eldezo.eldezo.utils.Crashlytics
import au.com.eldezo.eldezo.utils.PreferencesHelper

import java.util.Locale

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Registers itself as the click listener for every button in the layout, so one onClick dispatches
 * them all by view id.
 */
class KpiTimerFragment : Fragment(), View.OnClickListener {

    private val name = "KpiTimerFragment"
    /**
     * Means no session is in progress, which is not the same as a paused one; while it is true,
     * loadTrackerState resets the countdown to the full session.
     */
    private var isTimerStopped = true
    private var isTimerRunning = false
    /**
     * Session length in minutes; 45 gives 2,700,000 ms as the full countdown.
     */
    private val sessionDuration: Long = 45
    private var timeLeftOnTimer: Long = sessionDuration * 60 * 1000
    /**
     * Progress as a percentage: the ms left divided by sessionDuration*60*10, so 2,700,000 /
     * 27,000 = 100 at the start, and 1,350,000 ms left gives 50.
     */
    private var timerProgress = sessionDuration * 60 * 1000 / (sessionDuration * 60 * 10)
    private var iCallsCount = 0
    private var iConnectsCount = 0
    private var iBapCount = 0
    private var iMapCount = 0
    private var iLapCount = 0
    private lateinit var contentView : View
    /**
     * Screen height in dp that the layout is sized for; onStart grows or shrinks views by the
     * difference from it.
     */
    private val expectedScreenHeight: Long = 680
    private var apiClient: ApiClient? = null
    /**
     * Guards the one-time subtraction in onStart; onCreateView resets it because a freshly
     * inflated view has its original heights again.
     */
    private var isLayoutShrunk = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.fragment_kpi_timer, container, false) ?: return null
        isLayoutShrunk = false
        Crashlytics.log(name, "onCreateView")
        // Null when the fragment has no activity, in which case saveSession sends nothing.
        apiClient = activity?.let { ApiClient(it) }
        // Draws the initial time text before loadTrackerState in onStart replaces it with the
        // stored value.
        initializeTimer(timeLeftOnTimer)
        contentView.findViewById<ImageView>(R.id.addCallsImageView).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.removeCallsImageView).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.addConnectsImageView).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.removeConnectsImageView).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.addBapImageView).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.removeBapImageView).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.addMapImageView).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.removeMapImageView).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.addLapImageView).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.removeLapImageView).setOnClickListener(this)
        contentView.findViewById<Button>(R.id.saveSessionButton).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.startStopTimerImageView).setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.closeTimerImageView).setOnClickListener(this)
        contentView.findViewById<TextView>(R.id.resetTrackerButton).setOnClickListener(this)
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The countdown draws into this view, so it stops with it. onCreateView builds it again.
        timer?.cancel()
    }

    override fun onStart() {
        super.onStart()

        loadTrackerState()

        // Example: 2280 px at density 3 is 760 dp, so the delta is 80 and the centre layer becomes
        // 205 dp; a 640 dp screen gives -40 and 85, which is raised to the 100 dp floor.
        val screenHeightInPx = resources.displayMetrics.heightPixels
        val screenDensity = resources.displayMetrics.density
        val screenDeltaFromExpected = (screenHeightInPx / screenDensity).roundToInt() - expectedScreenHeight
        val centerLayerHeightInDp = max(screenDeltaFromExpected + 125, 100L)
        val centerLayerHeightInPx = (centerLayerHeightInDp * resources.displayMetrics.density).roundToInt()
        val countdownContainerLayout = contentView.findViewById<RelativeLayout>(R.id.countdownContainerRelativeLayout)
        countdownContainerLayout.layoutParams.height = centerLayerHeightInPx
        // The play/pause image takes the same height as its container, so it grows and shrinks
        // with it.
        val timerStartStopImageSize = centerLayerHeightInPx
        contentView.findViewById<ImageView>(R.id.startStopTimerImageView).layoutParams.height = timerStartStopImageSize
        // Shrink only once per view, the layout params keep any earlier shrinking.
        if (screenDeltaFromExpected < 0 && !isLayoutShrunk) {
            isLayoutShrunk = true
            // Detected device with smaller screen, will have to redistribute space.
            // Shrinking each counter layer by 1/7 of the difference, otherwise timer won't fit.
            val shrinkingLayerHeightInPx = (abs(screenDeltaFromExpected) * resources.displayMetrics.density).roundToInt() / 7
            contentView.findViewById<LinearLayout>(R.id.sessionsContainerLinearLayout).layoutParams.height -= shrinkingLayerHeightInPx
            contentView.findViewById<LinearLayout>(R.id.sessionsContainerCallsLinearLayout).layoutParams.height -= shrinkingLayerHeightInPx
            contentView.findViewById<LinearLayout>(R.id.sessionsContainerConnectsLinearLayout).layoutParams.height -= shrinkingLayerHeightInPx
            contentView.findViewById<TextView>(R.id.kpiTitleAppointmentsTextView).layoutParams.height -= shrinkingLayerHeightInPx
            contentView.findViewById<LinearLayout>(R.id.sessionsContainerBapLinearLayout).layoutParams.height -= shrinkingLayerHeightInPx
            contentView.findViewById<LinearLayout>(R.id.sessionsContainerMapLinearLayout).layoutParams.height -= shrinkingLayerHeightInPx
            contentView.findViewById<LinearLayout>(R.id.sessionsContainerLapLinearLayout).layoutParams.height -= shrinkingLayerHeightInPx
        }
    }

    /**
     * Removals stop at zero, and every click, including one with no matching id, ends with
     * layoutRefresh so the screen matches the fields.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.addCallsImageView -> iCallsCount++
            R.id.removeCallsImageView -> if (iCallsCount > 0) iCallsCount--

            R.id.addConnectsImageView -> iConnectsCount++
            R.id.removeConnectsImageView -> if (iConnectsCount > 0) iConnectsCount--

            R.id.addBapImageView -> iBapCount++
            R.id.removeBapImageView -> if (iBapCount > 0) iBapCount--

            R.id.addMapImageView -> iMapCount++
            R.id.removeMapImageView -> if (iMapCount > 0) iMapCount--

            R.id.addLapImageView -> iLapCount++
            R.id.removeLapImageView -> if (iLapCount > 0) iLapCount--
            R.id.saveSessionButton -> endSession()
            R.id.startStopTimerImageView -> toggleTimerState()
            R.id.closeTimerImageView -> (activity as StatsActivity?)?.closeKpiTimerLayout()
            R.id.resetTrackerButton -> {
                // Writes the defaults to storage and reads them straight back, so memory and
                // storage agree and the countdown shows the full session again.
                resetTrackerState()
                loadTrackerState()
            }
        }

        layoutRefresh()
    }

    private fun toggleTimerState() {
        if (isTimerRunning) {
            // The icon set here is set again by layoutRefresh after onClick; both follow
            // isTimerRunning.
            contentView.findViewById<ImageView>(R.id.startStopTimerImageView).setImageResource(R.drawable.icon_play_circle)
            pauseTimer()
        } else {
            contentView.findViewById<ImageView>(R.id.startStopTimerImageView).setImageResource(R.drawable.icon_pause_circle)
            startTimer()
        }
    }

    /**
     * Replaced by each initializeTimer call, which cancels the previous instance first so only one
     * countdown ticks.
     */
    var timer: CountDownTimer? = null

    /**
     * Builds a new CountDownTimer for the given time, since a CountDownTimer keeps the duration it
     * was made with. It starts here only when isTimerRunning is already true, as after
     * loadTrackerState restores a running session.
     */
    private fun initializeTimer(aDurationInMillis: Long) {
        timer?.cancel()
        // Negative input, as when loadTrackerState subtracts a long absence, is clamped to 0.
        timeLeftOnTimer = if (aDurationInMillis > 0) aDurationInMillis else 0

        // Example: 2,700,000 ms gives 45 minutes and 0 seconds; 61,500 ms gives 1 and 1.
        val minutesRemaining = timeLeftOnTimer / 1000 / 60 % 60
        val secondsRemaining = timeLeftOnTimer / 1000 % 60
        contentView.findViewById<TextView>(R.id.kpiTimerTextView).text = resources.getString(R.string.timer_value, minutesRemaining, secondsRemaining)
        // Ticks once a second, and each tick copies the remaining time into timeLeftOnTimer so
        // that pause, save and saveSession see the current value.
        timer = object : CountDownTimer(timeLeftOnTimer, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val minutesRemaining = millisUntilFinished / 1000 / 60 % 60
                val secondsRemaining = millisUntilFinished / 1000 % 60
                timeLeftOnTimer = millisUntilFinished
                timerProgress = timeLeftOnTimer / (sessionDuration * 60 * 10)
                contentView.findViewById<ProgressBar>(R.id.timerProgressBar).progress = timerProgress.toDouble().roundToInt()
                contentView.findViewById<TextView>(R.id.kpiTimerTextView).text = resources.getString(R.string.timer_value, minutesRemaining, secondsRemaining)
            }

            // Reaching zero leaves isTimerStopped false, so the session stays open until it is
            // saved or reset.
            override fun onFinish() {
                timeLeftOnTimer = 0
                isTimerRunning = false
                contentView.findViewById<TextView>(R.id.kpiTimerTextView).text = resources.getString(R.string.timer_value, 0L, 0L)
                layoutRefresh()
            }
        }
        if (isTimerRunning) {
            timer?.start()
        }
    }

    /**
     * initializeTimer runs while isTimerRunning is still false, so it only builds the timer and
     * the start below is the single start. Clearing kpiTrackerPausedAt tells loadTrackerState to
     * count the time since the last save.
     */
    private fun startTimer() {
        initializeTimer(timeLeftOnTimer)
        isTimerRunning = true
        isTimerStopped = false
        PreferencesHelper().putLong("kpiTrackerPausedAt", 0)
        timer?.start()
    }

    /**
     * Stores the pause moment at once; a non-zero value stops loadTrackerState from taking off
     * time that passed while paused.
     */
    private fun pauseTimer() {
        isTimerRunning = false
        PreferencesHelper().putLong("kpiTrackerPausedAt", System.currentTimeMillis())
        timer?.cancel()
    }

    /**
     * Writes the stored state of a stopped session: zero counts, the full time and no timestamps.
     * The fields in memory are not touched.
     */
    private fun resetTrackerState() {
        PreferencesHelper().putInt("kpiTrackerCallsCount", 0)
        PreferencesHelper().putInt("kpiTrackerConnectsCount", 0)
        PreferencesHelper().putInt("kpiTrackerBapCount", 0)
        PreferencesHelper().putInt("kpiTrackerMapCount", 0)
        PreferencesHelper().putInt("kpiTrackerLapCount", 0)
        PreferencesHelper().putBoolean("kpiTrackerIsRunning", false)
        PreferencesHelper().putLong("kpiTrackerTimeLeft", sessionDuration * 60 * 1000)
        PreferencesHelper().putLong("kpiTrackerLastSavedAt", 0)
        PreferencesHelper().putLong("kpiTrackerPausedAt", 0)
        PreferencesHelper().putBoolean("kpiTrackerIsStopped", true)
    }

    /**
     * Replaces every in-memory count and all timer state with stored values, then rebuilds the
     * timer, which starts if the stored state says running.
     */
    fun loadTrackerState() {
        iCallsCount = PreferencesHelper().getInt("kpiTrackerCallsCount")
        iConnectsCount = PreferencesHelper().getInt("kpiTrackerConnectsCount")
        iBapCount = PreferencesHelper().getInt("kpiTrackerBapCount")
        iMapCount = PreferencesHelper().getInt("kpiTrackerMapCount")
        iLapCount = PreferencesHelper().getInt("kpiTrackerLapCount")
        isTimerRunning = PreferencesHelper().getBoolean("kpiTrackerIsRunning")
        isTimerStopped = PreferencesHelper().getBoolean("kpiTrackerIsStopped", true)
        timeLeftOnTimer = PreferencesHelper().getLong("kpiTrackerTimeLeft", sessionDuration * 60 * 1000)
        val pausedAt = PreferencesHelper().getLong("kpiTrackerPausedAt", 0L)
        val lastSavedAt = PreferencesHelper().getLong("kpiTrackerLastSavedAt", 0L)
        val currentTime = System.currentTimeMillis()
        // When not paused, the time since the last save is taken off: 600,000 ms stored and
        // 120,000 ms elapsed leaves 480,000. saveTrackerState and resetTrackerState write a
        // lastSavedAt of 0 only together with a stopped flag, and that case is reset to the full
        // time below.
        val differenceBetweenLastSaveTime = currentTime - lastSavedAt
        if (pausedAt == 0L) {
            timeLeftOnTimer -= differenceBetweenLastSaveTime
        }
        if (isTimerStopped) {
            timeLeftOnTimer = sessionDuration * 60 * 1000
        }
        initializeTimer(timeLeftOnTimer)
        layoutRefresh()
    }

    /**
     * Writes memory to storage so loadTrackerState can restore it; for a session not stopped it
     * also stores the save moment, so the next load can subtract the time that passed.
     */
    fun saveTrackerState() {
        PreferencesHelper().putInt("kpiTrackerCallsCount", iCallsCount)
        PreferencesHelper().putInt("kpiTrackerConnectsCount", iConnectsCount)
        PreferencesHelper().putInt("kpiTrackerBapCount", iBapCount)
        PreferencesHelper().putInt("kpiTrackerMapCount", iMapCount)
        PreferencesHelper().putInt("kpiTrackerLapCount", iLapCount)
        PreferencesHelper().putBoolean("kpiTrackerIsRunning", isTimerRunning)
        PreferencesHelper().putBoolean("kpiTrackerIsStopped", isTimerStopped)
        PreferencesHelper().putLong("kpiTrackerTimeLeft", timeLeftOnTimer)
        PreferencesHelper().putLong("kpiTrackerLastSavedAt", if (isTimerStopped) 0 else System.currentTimeMillis())
    }

    /**
     * Asks for confirmation only while time remains; with no activity it returns and nothing is
     * saved.
     */
    private fun endSession() {
        if (timeLeftOnTimer > 0) {
            val alertDialog = AlertDialog.Builder(activity ?: return, R.style.AlertDialogTheme)
            alertDialog.setTitle("End Session")
            alertDialog.setMessage("Are you sure you want to end the current session?")
            alertDialog.setPositiveButton("Yes") { dialog, _ ->
                saveSession()
                dialog.dismiss()
            }
            alertDialog.setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            alertDialog.show()
        } else {
            saveSession()
        }
    }

    private fun saveSession() {
        // Elapsed seconds: 1,234,567 ms left is 1,234 s, so 2,700 - 1,234 = 1,466 s is sent.
        val durationSeconds = sessionDuration * 60 - (timeLeftOnTimer / 1000)
        // The countdown stops while the session is saved. The stored state is cleared only once
        // the server has saved it, so a failed save keeps it.
        if (isTimerRunning) toggleTimerState()
        // With no ApiClient the timer is still paused, but the counts stay on screen and in
        // storage.
        apiClient?.saveSession(iCallsCount, iConnectsCount, iBapCount, iMapCount, iLapCount, durationSeconds)
    }

    /**
     * Redraws only from fields and reads no storage, so it shows whatever state the last handler
     * left in memory.
     */
    fun layoutRefresh() {
        contentView.findViewById<TextView>(R.id.countCallsTextView).text = String.format(Locale.getDefault(), "%d", iCallsCount)
        contentView.findViewById<TextView>(R.id.countConnectsTextView).text = String.format(Locale.getDefault(), "%d", iConnectsCount)
        contentView.findViewById<TextView>(R.id.countMapTextView).text = String.format(Locale.getDefault(), "%d", iMapCount)
        contentView.findViewById<TextView>(R.id.countBapTextView).text = String.format(Locale.getDefault(), "%d", iBapCount)
        contentView.findViewById<TextView>(R.id.countLapTextView).text = String.format(Locale.getDefault(), "%d", iLapCount)
        contentView.findViewById<ImageView>(R.id.startStopTimerImageView).setImageResource(if (isTimerRunning) R.drawable.icon_pause_circle else R.drawable.icon_play_circle)
        // Same percentage as onTick, so a paused or restored timer shows the right bar without
        // waiting for a tick.
        timerProgress = timeLeftOnTimer / (sessionDuration * 60 * 10)
        contentView.findViewById<ProgressBar>(R.id.timerProgressBar).progress = timerProgress.toDouble().roundToInt()
    }

    /**
     * Acts only on the saveSession action; any other action is ignored.
     */
    fun onSuccess(action: String?) {
        if (action == "saveSession") {
            // Marking the session stopped makes a later loadTrackerState start again from the full
            // 45 minutes.
            isTimerStopped = true
            // This clears only the stored preferences. The in-memory counts are kept until OK
            // clears them.
            resetTrackerState()
            // With no activity the method returns here, so neither the dialog nor the stats
            // refresh follows, though storage is already cleared.
            val alertDialog = AlertDialog.Builder(activity ?: return, R.style.AlertDialogTheme)
            alertDialog.setTitle("Session Saved")
            alertDialog.setMessage("Your KPI stats have been saved!")
            alertDialog.setPositiveButton("OK") { dialog: DialogInterface, _: Int ->
                isTimerRunning = false
                iLapCount = 0
                iBapCount = 0
                iMapCount = 0
                iConnectsCount = 0
                iCallsCount = 0
                timeLeftOnTimer = sessionDuration * 60 * 1000
                initializeTimer(timeLeftOnTimer)
                layoutRefresh()
                dialog.dismiss()
            }
            alertDialog.show()
            // Selects the today period button on StatsActivity and loads its stats, while the
            // dialog is still open.
            val statsActivity = activity as StatsActivity?
            statsActivity?.setActivePeriod(statsActivity.findViewById(R.id.statsPeriodTodayButton))
            statsActivity?.loadPeriodStats(R.id.statsPeriodTodayButton)
        }
    }

    /**
     * Resolves the string resource, logs the message and shows it as a short toast.
     */
    fun onFailure(stringResID: Int) {
        val message = getString(stringResID)
        Crashlytics.log("Some error: $message", name, "onFailure")
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
