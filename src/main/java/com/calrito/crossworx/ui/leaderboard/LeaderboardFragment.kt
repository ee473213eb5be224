/*
 * Shows a leaderboard list with pull-to-refresh and full-screen progress and error panels, and
 * fetches its data through the host LeaderboardActivity. loadData passes the fragment itself to
 * the activity's loadData, and results come back through the LeaderboardCallback methods
 * showProgress, pushData and showError. Each callback returns early once the fragment is no longer
 * added. The SwipeRefreshLayout's refreshing flag is the shared state that decides how progress
 * and failures appear: during a pull, only the spinner and a snackbar show; otherwise the
 * full-screen panels do.
 */
package com.calrito.crossworx.ui.leaderboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calrito.crossworx.R
import com.calrito.crossworx.data.server.CrosswordStats
import com.calrito.crossworx.data.server.LeaderboardEntry
import com.calrito.crossworx.ui.main.list.ItemOffsetDecoration
import com.google.android.material.snackbar.Snackbar
import jp.wasabeef.recyclerview.animators.FadeInAnimator

class LeaderboardFragment : Fragment(), LeaderboardCallback {
    /**
     * Created in onViewCreated. pushData writes into it, so data must not arrive before the view
     * exists, or this access throws.
     */
    private lateinit var leaderboardAdapter: LeaderboardAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_leaderboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        leaderboardAdapter = LeaderboardAdapter()
        // A pull starts a new load, and the spinner keeps running until pushData or showError
        // turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_leaderboard_refresh)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    loadData()
                }
            })
        requireView().findViewById<RecyclerView>(R.id.fragment_leaderboard_recyclerview).apply {
            layoutManager = LinearLayoutManager(this.context)
            adapter = leaderboardAdapter
            addItemDecoration(
                ItemOffsetDecoration(
                    requireContext(),
                    R.dimen.list_item_offset
                )
            )
            // Added rows fade in over 250 ms.
            val animator = FadeInAnimator()
            animator.addDuration = 250L
            itemAnimator = animator
        }
        // The first load starts 250 ms after the view is created, not at once; loadData drops it
        // if the fragment has been detached by then.
        view.postDelayed(object : Runnable {
            override fun run() {
                loadData()
            }
        }, 250)
    }

    private fun loadData() {
        // The delayed first load can fire after the fragment is detached; it is dropped then. The
        // cast throws unless the host is a LeaderboardActivity.
        if (!isAdded) return
        val leaderboardActivity = activity as LeaderboardActivity
        leaderboardActivity.loadData(this)
    }

    override fun pushData(stats: CrosswordStats, entries: List<LeaderboardEntry>) {
        if (!isAdded) {
            return
        }
        // Any result clears both full-screen panels and the refresh spinner before the list is
        // replaced; the nullable ?. lookups do nothing for ids absent from the layout.
        requireView().findViewById<LinearLayout?>(R.id.fragment_leaderboard_network_error)?.visibility = View.GONE
        requireView().findViewById<LinearLayout?>(R.id.fragment_leaderboard_progress)?.visibility = View.GONE
        requireView().findViewById<SwipeRefreshLayout?>(R.id.fragment_leaderboard_refresh)?.isRefreshing = false
        leaderboardAdapter.setItems(entries)
    }

    override fun showError() {
        if (!isAdded) {
            return
        }
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_leaderboard_refresh)
        // A failed pull-to-refresh stops its spinner and keeps the list, with a snackbar; the
        // full-screen progress and error panels are left as they are.
        if (!swipeRefreshLayout.isRefreshing) {
            val progressLayout = requireView().findViewById<LinearLayout>(R.id.fragment_leaderboard_progress)
            progressLayout.visibility = View.GONE
            val errorLayout = requireView().findViewById<LinearLayout>(R.id.fragment_leaderboard_network_error)
            errorLayout.visibility = View.VISIBLE
        } else {
            swipeRefreshLayout.isRefreshing = false
            Snackbar.make(requireView(), R.string.no_internet_snackbar, Snackbar.LENGTH_SHORT)
                .show()
        }
    }

    override fun showProgress() {
        if (!isAdded) {
            return
        }
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.fragment_leaderboard_refresh)
        // While a pull is running, its spinner is the only indicator; otherwise the full-screen
        // progress panel replaces any earlier error panel.
        if (!swipeRefreshLayout.isRefreshing) {
            val progressLayout = requireView().findViewById<LinearLayout>(R.id.fragment_leaderboard_progress)
            progressLayout.visibility = View.VISIBLE
            val errorLayout = requireView().findViewById<LinearLayout>(R.id.fragment_leaderboard_network_error)
            errorLayout.visibility = View.GONE
        }
    }
}
