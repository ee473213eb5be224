package com.calrito.crossworx.ui.leaderboard

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.calrito.crossworx.R

/**
 * Order must match the positions in getItem: 0 is stats, 1 is leaderboard.
 */
private val TAB_TITLES = arrayOf(
    R.string.leaderboard_tab_stats,
    R.string.leaderboard_tab_leaderboard
)

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to one of the sections/tabs/pages.
 */
class LeaderboardPagerAdapter(private val context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // getItem is called to instantiate the fragment for the given page.
        return when (position) {
            0 -> StatsFragment()
            // Any other position also yields a leaderboard page, but getCount limits positions to
            // 0 and 1.
            1 -> LeaderboardFragment()
            else -> LeaderboardFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Throws for a position outside TAB_TITLES.
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        // Show 2 total pages.
        return TAB_TITLES.size
    }
}
