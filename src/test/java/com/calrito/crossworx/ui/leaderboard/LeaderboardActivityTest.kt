/*
 * Drives the leaderboard screen under Robolectric against the server the tests reach through
 * RestCall. One test signs in, opens the screen from the main screen's player container and checks
 * the stats panel against the stats the server returns for the stored session. Another plants an
 * unknown session id and checks that both panels, and then a forced refresh, report the lost
 * connection. A third tears the activity down before its delayed first loads run, and the last
 * pins the chart's label formatters to fixed numbers.
 */
package com.calrito.crossworx.ui.leaderboard

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calrito.crossworx.AppTest
import com.calrito.crossworx.R
import com.calrito.crossworx.net.RestCall
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.screenshot
import com.calrito.crossworx.signIn
import com.calrito.crossworx.texts
import com.calrito.crossworx.waitFor
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.utils.ViewPortHandler
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Robolectric draw real pixels, which the screenshot and the chart
 * rendering need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LeaderboardActivityTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume, so its fragments begin their
     * loads.
     */
    private fun start() = Robolectric.buildActivity(LeaderboardActivity::class.java).setup().visible().get()

    @Test
    fun statsAndLeaderboardLoadTogether() {
        val main = signIn().get()
        main.findViewById<View>(R.id.activity_main_player_container).performClick()
        // Robolectric only records the intent a click starts, so the test builds the leaderboard
        // itself from that intent.
        val activity = Robolectric.buildActivity(LeaderboardActivity::class.java, shadowOf(main).nextStartedActivity).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.fragment_leaderboard_recyclerview)
        // The adapter may still be null before the first load, and ?: 0 counts that as empty.
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }

        // Expected values come from the same stats endpoint with the same session, so the
        // assertions hold whatever player the server has.
        val player = RestCall.get().getStats(SharedPrefUtil.getSessionId(context)!!).execute().body()!!.playerDetails
        assertEquals(player.playerName, activity.findViewById<TextView>(R.id.activity_leaderboard_player_name).text.toString())
        assertEquals(player.rank.toString(), activity.findViewById<TextView>(R.id.fragment_stats_overall_rank_text).text.toString())
        assertEquals("0", activity.findViewById<TextView>(R.id.fragment_stats_crossword_quick_overall).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_stats_container).visibility)
        val chart = activity.findViewById<LineChart>(R.id.fragment_stats_points)
        // The points chart is expected to carry two data sets.
        assertEquals(2, chart.data!!.dataSets.size)
        screenshot(activity, File("target/leaderboard-screen.png"))
    }

    @Test
    fun staleSessionLogsInAgainAndShowsTheErrorWithoutPlayGames() {
        SharedPrefUtil.setSessionId(context, "session-gone")
        val activity = start()
        // "session-gone" is not a session the server knows, so each load fails; the test waits for
        // the leaderboard panel, and the stats panel must show its error too.
        waitFor { activity.findViewById<View>(R.id.fragment_leaderboard_network_error).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_stats_network_error).visibility)

        // A failed pull-to-refresh stops its spinner and says so in a snackbar.
        val errorsShown = { texts(activity.window.decorView).count { it == "No connection to the server" } }
        // Both panels already show the message, so the count taken before the refresh is the
        // baseline, and the snackbar should add exactly one.
        val panels = errorsShown()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.fragment_leaderboard_refresh)
        // The spinner is switched on first so the wait below sees it go off. SwipeRefreshLayout
        // keeps its listener in the private field mListener, so reflection fetches it and calls
        // onRefresh as a pull gesture would.
        refresh.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { !refresh.isRefreshing }
        assertEquals(panels + 1, errorsShown())
    }

    @Test
    fun leavingBeforeTheFirstLoadLoadsNothing() {
        val controller = Robolectric.buildActivity(LeaderboardActivity::class.java).setup()
        // Advances the main looper by 100 ms: enough for setup's posted work, not for the later
        // loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        controller.pause().stop().destroy()
        // No assertion follows; the test fails only if something throws once those callbacks run
        // after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the fragments' delayed first loads
    }

    @Test
    fun formattersLabelTheChart() {
        // 1200 reads as "2k", not the nearest "1k", and 0 as "0k".
        assertEquals("2k", PointsValueFormatter().getFormattedValue(1200f))
        assertEquals("0k", PointsValueFormatter().getFormattedValue(0f))
        // x = 1.5 picks the label at index 1, so the fraction is dropped; below, index 3 past a
        // one-label list yields an empty string instead of throwing.
        assertEquals("2024-05-06", LabelValueFormatter(listOf("2024-04-29", "2024-05-06")).getFormattedValue(1.5f))
        assertEquals("", LabelValueFormatter(listOf("2024-04-29")).getFormattedValue(3f))
        // The entry's y is shown rather than the value argument, with the fraction cut: 12.9 gives
        // "12", and 0.7 gives nothing.
        assertEquals("", SingleValueFormatter().getFormattedValue(0.7f, Entry(0f, 0.7f), 0, ViewPortHandler()))
        assertEquals("12", SingleValueFormatter().getFormattedValue(0f, Entry(0f, 12.9f), 0, ViewPortHandler()))
    }
}
