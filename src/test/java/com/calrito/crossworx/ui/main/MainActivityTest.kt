/*
 * Runs the main screen under Robolectric. A fresh start fills the quick list and counts the first
 * launch, a player record planted in Paper shows as name and rank, and signing in brings the
 * server's player name and opens achievements. Stopping after sign-in must push progress flagged
 * as updated to the server, and asking for achievements without an account starts sign-in, whose
 * cancellation turns off the Play Games prompt. Expected server values are read back through
 * RestCall rather than written into the tests.
 */
package com.calrito.crossworx.ui.main

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calrito.crossworx.AppTest
import com.calrito.crossworx.R
import com.calrito.crossworx.data.CrosswordType
import com.calrito.crossworx.data.server.PlayerDetails
import com.calrito.crossworx.net.RestCall
import com.calrito.crossworx.playgames.SavedSnapshot
import com.calrito.crossworx.screenshot
import com.calrito.crossworx.signIn
import com.calrito.crossworx.util.DatabaseType
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.waitFor
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.paperdb.Paper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics let screenshot render the real screen into the PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : AppTest() {

    /** Also the start command (README): prints the screen's texts and writes target/main-screen.png. */
    @Test
    fun startShowsTheMainScreenAndFillsTheQuickList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.fragment_crossword_list_recyclerview)
        // Two items match the two quick titles checked below.
        waitFor { (list.adapter?.itemCount ?: 0) == 2 }

        val texts = screenshot(activity, File("target/main-screen.png"))
        println("Main screen texts:\n" + texts.joinToString("\n") { "  $it" })
        // containsAll ignores order and extra texts; "25 coins" is the balance the shop and list
        // tests also start from.
        assertTrue(texts.containsAll(listOf("Crossworx", "25 coins", "Sign in with Google Play Games",
            "Latest", "Quick Cat", "Quick Card", "Never played", "Quick", "Classic", "Cryptic")))
        assertEquals(R.id.category_quick, activity.findViewById<BottomNavigationView>(R.id.activity_main_bottom_bar).selectedItemId)
        // A fresh start counts as launch number 1 and as a new install.
        assertEquals(1L, SharedPrefUtil.appStartCount(activity))
        assertTrue(SharedPrefUtil.isNewUserInstall(activity))
    }

    @Test
    fun storedPlayerShowsNameAndRank() {
        val context = RuntimeEnvironment.getApplication()
        SharedPrefUtil.setPlayerData(context, "Ada", null, "0")
        // The stats record goes under the stats file name for the current language, where the
        // activity picks it up.
        Paper.book().write(LanguageMediator.getDatabaseFilename(context, DatabaseType.STATS),
            PlayerDetails("Ada", "", 3, -2, 900, 100, false))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("Ada", activity.findViewById<TextView>(R.id.activity_main_player_name).text.toString())
        assertEquals("Rank 3", activity.findViewById<TextView>(R.id.activity_main_player_rank).text.toString())
        // A rank change of -2 shows as "2": only the magnitude is text.
        assertEquals("2", activity.findViewById<TextView>(R.id.activity_main_player_rank_change).text.toString())
    }

    @Test
    fun signingInLogsInShowsThePlayerAndReachesAchievements() {
        val activity = signIn().get()
        val sessionId = SharedPrefUtil.getSessionId(activity)!!
        // The expected name comes from the server's stats for the session that sign-in stored.
        val name = RestCall.get().getStats(sessionId).execute().body()!!.playerDetails.playerName
        assertEquals(name, activity.findViewById<TextView>(R.id.activity_main_player_name).text.toString())
        // Signing in leaves the Play Games prompt switched on.
        assertTrue(SharedPrefUtil.shouldAskForPlayGames(activity))

        activity.showAchievements()
        // The achievements screen starts only after the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        // The started intent is identified by the Play Games achievements action.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun stoppingSyncsSavedProgressInTheBackground() {
        val context = RuntimeEnvironment.getApplication()
        val main = signIn()
        val sessionId = SharedPrefUtil.getSessionId(context)!!
        // quick-1 is saved as purchased with no grid state, and the QUICK book lists it as
        // updated, so it is the one pending item.
        Paper.book().write(LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS),
            hashMapOf("quick-1" to SavedSnapshot(null, true)))
        Paper.book(CrosswordType.QUICK.name).write(
            LanguageMediator.getDatabaseFilename(context, DatabaseType.UPDATED_CROSSWORD_IDS), setOf("quick-1"))

        // Pausing and stopping is what sends the sync off.
        main.pause().stop()

        // The upload runs off the main thread, so the test polls the server's progress over a wide
        // date span until quick-1 comes back purchased.
        waitFor {
            RestCall.get().getPlayerProgress(CrosswordType.QUICK, "2000-01-01", "2100-01-01", sessionId)
                .execute().body()!!.crosswordProgress.any { it.id == "quick-1" && it.isPurchased }
        }
    }

    @Test
    fun achievementsWithoutAccountStartSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.showAchievements()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        // 9001 is the request code the sign-in result comes back under.
        assertEquals(9001, signIn.requestCode)
        // Returning RESULT_CANCELED with no data plays a user backing out of sign-in, after which
        // the app stops asking.
        shadowOf(activity).receiveResult(signIn.intent, android.app.Activity.RESULT_CANCELED, null)
        assertFalse(SharedPrefUtil.shouldAskForPlayGames(activity))
    }
}
