/*
 * Shows the player's crossword counts, points, rank change and a weekly score chart, with the data
 * fetched through the host LeaderboardActivity. When the view is created, it hides the leaderboard
 * and cryptic sections as the preference and language allow. It then asks the activity to load
 * after a short delay, and again on each swipe-refresh, passing itself as the callback. The
 * results come back through showProgress, pushData and showError, and each first checks isAdded
 * because it can run after the fragment has gone. Whether the refresh spinner is spinning decides
 * if progress and errors appear as full panels or as the spinner and a snackbar.
 */
package com.calrito.crossworx.ui.leaderboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calrito.crossworx.R
import com.calrito.crossworx.data.server.CrosswordStats
import com.calrito.crossworx.data.server.LeaderboardEntry
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.google.android.material.snackbar.Snackbar
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

class StatsFragment : Fragment(), LeaderboardCallback {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_stats, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The leaderboard container follows a stored preference flag. The cryptic section is shown
        // only when LanguageMediator reports that the language has cryptic puzzles.
        val active = SharedPrefUtil.getLeaderboardActive(context)
        val container = requireView().findViewById<RelativeLayout>(R.id.fragment_stats_leaderboard_container)
        container.visibility = if (active) View.VISIBLE else View.GONE

        val cryptic = requireView().findViewById<LinearLayout>(R.id.fragment_stats_cryptic)
        cryptic.visibility = if (LanguageMediator.hasCryptic(context)) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val refresh = requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_stats_refresh)
        // A swipe leaves the spinner running during the load, which changes how showProgress and
        // showError behave.
        refresh.setOnRefreshListener { loadData() }

        // Wait a moment
        view.postDelayed({ loadData() }, 250)
    }

    /**
     * The cast assumes this fragment is always hosted by LeaderboardActivity and throws otherwise.
     * The delayed first load can fire after the fragment is detached; it is dropped then.
     */
    private fun loadData() {
        if (!isAdded) return
        (activity as LeaderboardActivity).loadData(this)
    }

    override fun showProgress() {
        if (!isAdded) return
        val refresh = requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_stats_refresh)
        // While the swipe spinner is showing, a full progress panel would duplicate it, so the
        // current content stays on screen.
        if (refresh.isRefreshing) return
        requireView().findViewById<LinearLayout>(R.id.fragment_stats_progress).visibility =
            View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.fragment_stats_container).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(R.id.fragment_stats_network_error).visibility =
            View.GONE
    }

    /**
     * Resets all three panels and stops the spinner before filling the fields, so any earlier
     * progress or error state is cleared.
     */
    override fun pushData(stats: CrosswordStats, entries: List<LeaderboardEntry>) {
        if (!isAdded) return
        requireView().findViewById<LinearLayout>(R.id.fragment_stats_network_error).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(R.id.fragment_stats_progress).visibility =
            View.GONE
        requireView().findViewById<LinearLayout>(R.id.fragment_stats_container).visibility =
            View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_stats_refresh).isRefreshing =
            false

        // Each puzzle type shows two counts, overall and rolling, taken straight from the two
        // count objects in the stats.
        requireView().findViewById<TextView>(R.id.fragment_stats_crossword_quick_overall).text  =
            stats.overallCount.quick.toString()
        requireView().findViewById<TextView>(R.id.fragment_stats_crossword_quick_rolling).text =
            stats.rollingCount.quick.toString()
        requireView().findViewById<TextView>(R.id.fragment_stats_crossword_classic_overall).text =
            stats.overallCount.classic.toString()
        requireView().findViewById<TextView>(R.id.fragment_stats_crossword_classic_rolling).text =
            stats.rollingCount.classic.toString()
        requireView().findViewById<TextView>(R.id.fragment_stats_crossword_cryptic_overall).text =
            stats.overallCount.cryptic.toString()
        requireView().findViewById<TextView>(R.id.fragment_stats_crossword_cryptic_rolling).text =
            stats.rollingCount.cryptic.toString()
        // Locale.US fixes the grouping separator whatever the device locale, so 12345 is shown as
        // "12,345".
        val numberFormat = NumberFormat.getNumberInstance(Locale.US)
        requireView().findViewById<TextView>(R.id.fragment_stats_total_rolling_points).text =
            numberFormat.format(stats.playerDetails.rollingScore)
        requireView().findViewById<TextView>(R.id.fragment_stats_total_points).text =
            numberFormat.format(stats.playerDetails.overallScore)

        // A positive rankDelta gets the down arrow and a negative one the up arrow. Zero leaves
        // resource 0, which shows no image. The text beside it shows only the size, so -3 displays
        // the up arrow and "3".
        var arrowRes = 0
        if (stats.playerDetails.rankDelta > 0) {
            arrowRes = R.drawable.ic_arrow_drop_down_24
        } else if (stats.playerDetails.rankDelta < 0) {
            arrowRes = R.drawable.ic_arrow_drop_up_24
        }
        requireView().findViewById<ImageView>(R.id.fragment_stats_rank_change_image)
            .setImageResource(arrowRes)
        requireView().findViewById<TextView>(R.id.fragment_stats_overall_rank_text).text =
            stats.playerDetails.rank.toString()
        requireView().findViewById<TextView>(R.id.fragment_stats_overall_rank_text_change).text =
            abs(stats.playerDetails.rankDelta).toString()

        // All three lists are mapped from the same history and reversed together, so index i in
        // each refers to the same week. The history's last item becomes x = 0, at the left of the
        // chart.
        val avgPoints = stats.scoreHistory.map { it.averageScore.toFloat() }.reversed()
        val playerPoints = stats.scoreHistory.map { it.userScore }.reversed()
        val labels = stats.scoreHistory.map { it.weekBeginning }.reversed()
        val chart = requireView().findViewById<LineChart>(R.id.fragment_stats_points)
        setChart(chart, playerPoints, avgPoints, labels)
    }

    override fun showError() {
        if (!isAdded) return
        try {
            // If the user started the load by swiping, the old content stays and a short snackbar
            // reports the failure. Otherwise the progress panel is replaced by the network error
            // panel. Any exception thrown in this block is caught and ignored.
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_stats_refresh).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_stats_refresh).isRefreshing =
                    false
                Snackbar.make(requireView(), R.string.no_internet_snackbar, Snackbar.LENGTH_SHORT)
                    .show()
            } else {
                requireView().findViewById<LinearLayout>(R.id.fragment_stats_progress).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.fragment_stats_network_error).visibility =
                    View.VISIBLE
            }
        } catch (t: Exception) {

        }
    }

    private fun setChart(
        chart: LineChart,
        scores: List<Int>,
        avgScores: List<Float>,
        labels: List<String>
    ) {
        // One secondary text colour is used for all axis text, grid and axis lines.
        val secondary = ContextCompat.getColor(requireContext(), R.color.secondaryText)

        chart.description.isEnabled = false
        chart.setMaxVisibleValueCount(60)

        // scaling can now only be done on x- and y-axis separately
        chart.setPinchZoom(false)
        // With touch turned off the chart cannot be zoomed or dragged, so it stays a static
        // picture.
        chart.setTouchEnabled(false)

        chart.setDrawGridBackground(false)
        val legend = chart.legend
        legend.isEnabled = false
        chart.animateY(250)

        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        xAxis.granularity = 1f // one label per entry
        // X values are the list indices 0..n-1, so the formatter gets the position in labels,
        // which is aligned with the reversed scores.
        xAxis.valueFormatter = LabelValueFormatter(labels)
        xAxis.textColor = secondary
        xAxis.gridColor = secondary
        xAxis.axisLineColor = secondary

        val leftAxis = chart.axisLeft
        leftAxis.valueFormatter = PointsValueFormatter()
        leftAxis.position = YAxis.YAxisLabelPosition.OUTSIDE_CHART
        // The y axis starts at 0, and granularity 1 keeps the tick labels on whole points.
        leftAxis.axisMinimum = 0f
        leftAxis.granularity = 1f
        leftAxis.isGranularityEnabled = true
        leftAxis.textColor = secondary
        leftAxis.gridColor = secondary
        leftAxis.axisLineColor = secondary
        leftAxis.setDrawTopYLabelEntry(true)

        // The right axis is fully disabled, so only the left axis carries the scale.
        val rightAxis = chart.axisRight
        rightAxis.setDrawGridLines(false)
        rightAxis.setDrawLabels(false)
        rightAxis.isEnabled = false

        // Each point uses its index as x, so scores [5, 8] become (0, 5) and (1, 8), one per label
        // position.
        val playerValues = arrayListOf<Entry>()
        for (i in scores.indices) {
            playerValues.add(i, Entry(i.toFloat(), scores[i].toFloat()))
        }
        val playerSet = LineDataSet(playerValues, "")
        playerSet.color = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        playerSet.lineWidth = 2f
        // Only the player's line is filled, which sets it apart from the plain red average line.
        playerSet.setDrawFilled(true)

        val avgValues = arrayListOf<Entry>()
        for (i in avgScores.indices) {
            avgValues.add(i, Entry(i.toFloat(), avgScores[i]))
        }
        val avgSet = LineDataSet(avgValues, "")
        avgSet.color = ContextCompat.getColor(requireContext(), R.color.red)
        avgSet.lineWidth = 2f

        val dataSets = arrayListOf<ILineDataSet>()
        // The average set is added first, so the player's filled line is drawn on top of it.
        dataSets.add(avgSet)
        dataSets.add(playerSet)

        val data = LineData(dataSets)
        data.setValueFormatter(SingleValueFormatter())
        // Point values are hidden, so the value formatter and text size only take effect if
        // drawing values is turned back on.
        data.setDrawValues(false)
        data.setValueTextSize(10f)

        chart.data = data
    }

}
