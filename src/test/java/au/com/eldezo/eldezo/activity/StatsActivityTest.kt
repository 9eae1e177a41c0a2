package au.com.eldezo.eldezo.activity

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import au.com.eldezo.eldezo.AppTestRunner
import au.com.eldezo.eldezo.R
import au.com.eldezo.eldezo.signIn
import au.com.eldezo.eldezo.waitUntil

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import stubserver.StubServer

private const val EARLY = "Are you sure you want to end the current session?"
private const val SAVED = "Your KPI stats have been saved!"

/**
 * The timer counts down on the main looper's clock but measures time away with System.currentTimeMillis(), which reads the
 * real clock in classes Robolectric leaves alone: instrumenting the fragments makes it follow the looper's clock too.
 * The stats' dates come from the JDK's Calendar, which no Robolectric clock drives: the January test sets it with Mockito.
 */
@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["au.com.eldezo.eldezo.fragments"])
class StatsActivityTest {

    private lateinit var screen: ActivityController<StatsActivity>

    /** Opens the screen and waits for the stats it loads on start. */
    private fun open(): StatsActivity {
        screen = Robolectric.buildActivity(StatsActivity::class.java).setup()
        waitUntil { loaded(screen.get()) }
        return screen.get()
    }

    private fun loaded(stats: StatsActivity) = stats.findViewById<View>(R.id.statsLoaderFrameLayout).visibility == View.INVISIBLE

    private fun click(stats: StatsActivity, vararg ids: Int) = ids.forEach { stats.findViewById<View>(it).performClick() }

    private fun text(stats: StatsActivity, id: Int) = stats.findViewById<TextView>(id).text.toString()

    /** The timer and its five counters: calls, connects, bap, map, lap. */
    private fun tracker(stats: StatsActivity) = listOf(R.id.kpiTimerTextView, R.id.countCallsTextView, R.id.countConnectsTextView,
            R.id.countBapTextView, R.id.countMapTextView, R.id.countLapTextView).map { text(stats, it) }

    /** Runs the main looper's clock forward: the countdown and the app's clock both follow it. */
    private fun pass(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    /** Draws the screen's frames for half a second: the panel slides only as it is drawn. */
    private fun frames(stats: StatsActivity) = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        stats.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
    }

    private fun panel(stats: StatsActivity) = stats.findViewById<SlidingUpPanelLayout>(R.id.statsSlidingLayout).panelState

    /** Leaves the screen as a user does: back closes the timer panel, back again closes the screen. */
    private fun leave(stats: StatsActivity) {
        stats.onBackPressed()
        frames(stats)
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel(stats))
        stats.onBackPressed()
        assertTrue(stats.isFinishing)
        screen.pause().stop().destroy()
    }

    private fun dialogSays(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun answer(message: String, button: Int) {
        assertEquals(message, dialogSays())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ymd(d: LocalDate) = "${d.year}-${d.monthValue}-${d.dayOfMonth}"

    @Test
    fun periodsShowTheServersSumsForTheRangeSent() {
        val email = "kpi-stats@example.com"
        signIn(email)
        val today = LocalDate.now(ZoneId.of("Australia/Sydney"))
        val first = today.withDayOfMonth(1)
        val dates = listOf(today, today.minusDays(3), today.minusDays(6), today.minusDays(7), first, first.minusDays(1))
        // bap is one bit per session, so its sum tells which sessions the range took
        dates.forEachIndexed { i, d -> StubServer.addSession(email, d.toString(), 10, 4, 1 shl i, 2, 3, 2700) }

        val stats = open()
        val week = maxOf(today.minusDays(6), first)
        // the month's start is written zero-padded
        for ((button, from, sent) in listOf(Triple(R.id.statsPeriodTodayButton, today, ymd(today)),
                Triple(R.id.statsPeriodWeekButton, week, ymd(week)), Triple(R.id.statsPeriodMonthButton, first, "${today.year}-${today.monthValue}-01"))) {
            click(stats, button)
            assertTrue(!loaded(stats))
            waitUntil { loaded(stats) }
            assertEquals(listOf(sent, ymd(today)), StubServer.lastKpiRange()!!.toList())
            val taken = dates.indices.filter { !dates[it].isBefore(from) && !dates[it].isAfter(today) }
            assertEquals(listOf("${taken.size}", "${4 * taken.size}", "40%", "${taken.sumOf { 1 shl it }}", "${2 * taken.size}", "${3 * taken.size}"),
                    listOf(R.id.statsCallSessionsValueTextView, R.id.statsConnectsValueTextView, R.id.statsCallsRatioValueTextView,
                            R.id.statsBapValueTextView, R.id.statsMapValueTextView, R.id.statsLapValueTextView).map { text(stats, it) })
        }
    }

    @Test
    fun aWeekInJanuaryStartsOnTheFirstOfTheNewYear() {
        signIn("kpi-january@example.com")
        val stats = open()
        Mockito.mockStatic(Calendar::class.java, Mockito.CALLS_REAL_METHODS).use { calendar ->
            for ((day, from) in listOf(3 to "2027-1-1", 10 to "2027-1-4")) {
                calendar.`when`<Calendar> { Calendar.getInstance() }.thenAnswer {
                    GregorianCalendar(TimeZone.getTimeZone("Australia/Sydney")).apply { set(2027, Calendar.JANUARY, day, 12, 0) }
                }
                click(stats, R.id.statsPeriodWeekButton)
                waitUntil { loaded(stats) }
                assertEquals(listOf(from, "2027-1-$day"), StubServer.lastKpiRange()!!.toList())
            }
        }
    }

    @Test
    fun callTimerCountsSavesAFinishedSessionAndKeepsItsTimeAcrossLeaving() {
        val email = "kpi-timer@example.com"
        signIn(email)
        var stats = open()
        click(stats, R.id.openTimerButton)
        frames(stats)
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel(stats))
        assertEquals("45:00", text(stats, R.id.kpiTimerTextView))
        click(stats, R.id.startStopTimerImageView, R.id.addCallsImageView, R.id.addCallsImageView, R.id.addCallsImageView,
                R.id.removeCallsImageView, R.id.addConnectsImageView, R.id.addBapImageView, R.id.addMapImageView, R.id.addMapImageView,
                R.id.addLapImageView, R.id.addLapImageView, R.id.addLapImageView)
        pass(10)
        assertEquals(listOf("35:00", "2", "1", "1", "2", "3"), tracker(stats))

        leave(stats)
        pass(5)
        stats = open()
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel(stats))
        // half a second went to closing the panel, then five minutes away
        assertEquals(listOf("29:59", "2", "1", "1", "2", "3"), tracker(stats))
        pass(1)
        assertEquals("28:59", text(stats, R.id.kpiTimerTextView))

        pass(30)
        click(stats, R.id.saveSessionButton)
        waitUntil { StubServer.sessions(email).isNotEmpty() }
        val saved = StubServer.sessions(email).single()
        assertEquals(listOf(2, 1, 1, 2, 3, 2700), listOf("calls", "connects", "bap", "map", "lap", "duration").map { saved.get(it).asInt })
        waitUntil { dialogSays() == SAVED }
        answer(SAVED, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("45:00", "0", "0", "0", "0", "0"), tracker(stats))
        waitUntil { text(stats, R.id.statsCallSessionsValueTextView) == "1" }
    }

    @Test
    fun savingEarlyAsksFirstAndPausedOrStoppedTrackersReloadAsLeft() {
        val email = "kpi-early@example.com"
        signIn(email)
        var stats = open()
        click(stats, R.id.openTimerButton)
        frames(stats)
        click(stats, R.id.startStopTimerImageView, R.id.addCallsImageView)
        pass(15)
        click(stats, R.id.startStopTimerImageView)
        leave(stats)
        pass(10)
        stats = open()
        pass(1)
        // paused: the time away is not taken off, and the timer waits
        assertEquals(listOf("30:00", "1"), tracker(stats).take(2))
        click(stats, R.id.openTimerButton)
        frames(stats)
        click(stats, R.id.startStopTimerImageView)
        pass(1)

        click(stats, R.id.saveSessionButton)
        answer(EARLY, DialogInterface.BUTTON_NEGATIVE)
        pass(1)
        assertEquals(listOf("28:00", "1"), tracker(stats).take(2))
        assertTrue(StubServer.sessions(email).isEmpty())
        click(stats, R.id.saveSessionButton)
        answer(EARLY, DialogInterface.BUTTON_POSITIVE)
        waitUntil { StubServer.sessions(email).isNotEmpty() }
        assertEquals(17 * 60, StubServer.sessions(email).single().get("duration").asInt)
        waitUntil { dialogSays() == SAVED }
        answer(SAVED, DialogInterface.BUTTON_POSITIVE)

        // a stopped tracker stores no save time: coming back much later still gives a whole session, waiting
        leave(stats)
        pass(90)
        stats = open()
        pass(1)
        assertEquals(listOf("45:00", "0"), tracker(stats).take(2))

        // reset stops a running tracker and clears its counters
        click(stats, R.id.startStopTimerImageView, R.id.addLapImageView)
        pass(1)
        click(stats, R.id.resetTrackerButton)
        pass(1)
        assertEquals(listOf("45:00", "0", "0", "0", "0", "0"), tracker(stats))

        // a screen closed while its countdown runs stops the countdown with it
        click(stats, R.id.startStopTimerImageView)
        screen.pause().stop().destroy()
        pass(1)
    }

    @Test
    fun aFailedSaveStopsTheCountdownSaysSoAndKeepsTheSession() {
        val email = "kpi-failed@example.com"
        signIn(email)
        StubServer.setSessionSaveFailing(email, true)
        var stats = open()
        click(stats, R.id.openTimerButton)
        frames(stats)
        click(stats, R.id.startStopTimerImageView, R.id.addCallsImageView)
        pass(5)
        click(stats, R.id.saveSessionButton)
        answer(EARLY, DialogInterface.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == stats.getString(R.string.error_general) }
        pass(1)
        assertEquals(listOf("40:00", "1"), tracker(stats).take(2))
        leave(stats)
        stats = open()
        assertEquals(listOf("40:00", "1"), tracker(stats).take(2))
    }
}
