/*
 * Receives load progress, a failure, or the fetched stats and entries from the shared leaderboard
 * load.
 */
package com.calrito.crossworx.ui.leaderboard

import com.calrito.crossworx.data.server.CrosswordStats
import com.calrito.crossworx.data.server.LeaderboardEntry

interface LeaderboardCallback {
    fun showError()

    fun showProgress()

    fun pushData(stats: CrosswordStats, entries: List<LeaderboardEntry>)
}
