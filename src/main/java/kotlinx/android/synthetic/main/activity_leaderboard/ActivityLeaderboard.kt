/*
 * Extension properties on Activity that find the leaderboard screen's pager, tabs, player name and
 * player picture by id. Each read calls findViewById anew, so nothing is cached between reads.
 */
package kotlinx.android.synthetic.main.activity_leaderboard

import android.app.Activity
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.calrito.crossworx.R
import com.google.android.material.tabs.TabLayout
import com.mikhaellopez.circularimageview.CircularImageView

// The views of R.layout.activity_leaderboard that LeaderboardActivity reads by their ids.

val Activity.activity_leaderboard_tab_view_pager: ViewPager
    get() = findViewById(R.id.activity_leaderboard_tab_view_pager)

val Activity.activity_leaderboard_tab_layout: TabLayout
    get() = findViewById(R.id.activity_leaderboard_tab_layout)

val Activity.activity_leaderboard_player_name: TextView
    get() = findViewById(R.id.activity_leaderboard_player_name)

/**
 * The generic findViewById takes its view type from the property's declared type.
 */
val Activity.activity_leaderboard_player_image: CircularImageView
    get() = findViewById(R.id.activity_leaderboard_player_image)
