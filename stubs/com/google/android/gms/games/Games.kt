// Stand-in for Google Play Games (play-services-games, not served here): a sign-in service is not
// rebuilt, so achievements are kept in this stand-in's own preferences (unlocked, or the steps
// made so far), and the achievements screen is an Intent that no activity here answers.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Games {
    @JvmStatic
    fun getAchievementsClient(activity: Activity, account: GoogleSignInAccount) = AchievementsClient(activity)
}

class AchievementsClient internal constructor(context: Context) {
    private val achievements = context.getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE)

    val achievementsIntent: Task<Intent>
        get() = Tasks.forResult(Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"))

    fun unlock(id: String) = achievements.edit().putBoolean(id, true).apply()

    /**
     * Steps grow without cap; Play Games stops at the achievement's total steps.
     */
    fun increment(id: String, numSteps: Int) =
        achievements.edit().putInt(id, achievements.getInt(id, 0) + numSteps).apply()
}
