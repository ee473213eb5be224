// Stand-in for Google Play Games (play-services-games, not served here): a sign-in service is not
// rebuilt, so achievements are accepted and go nowhere, and the achievements screen is an Intent
// that no activity here answers.
package com.google.android.gms.games

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Games {
    @JvmStatic
    fun getAchievementsClient(activity: Activity, account: GoogleSignInAccount) = AchievementsClient()
}

class AchievementsClient internal constructor() {
    val achievementsIntent: Task<Intent>
        get() = Tasks.forResult(Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"))

    fun unlock(id: String) {}

    fun increment(id: String, numSteps: Int) {}
}
