/*
 * Drives DataSyncHelper's sync observable against the loopback GameServer and Paper storage,
 * covering the full, cached and local sync types. Each test seeds Paper books and calls sync, then
 * reads the single CrosswordsLoadingItem or the single error that was emitted. A full sync logs in
 * with an auth code or a session id and sends progress to the server and back. A cached sync
 * merges stored crosswords with the server's by version, and a local sync builds puzzles from disk
 * alone. AppTest clears the helper singleton and every book before each test, so no state carries
 * over between tests.
 */
package com.calrito.crossworx.net

import android.content.Context
import android.net.ConnectivityManager
import com.calrito.crossworx.AppTest
import com.calrito.crossworx.catDto
import com.calrito.crossworx.data.CrosswordDto
import com.calrito.crossworx.data.CrosswordType
import com.calrito.crossworx.data.CrosswordsLoadingItem
import com.calrito.crossworx.data.server.LoginRequest
import com.calrito.crossworx.data.server.PlayerDetails
import com.calrito.crossworx.playgames.SavedSnapshot
import com.calrito.crossworx.util.DatabaseType
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.waitFor
import io.paperdb.Paper
import io.reactivex.observers.TestObserver
import java.io.IOException
import org.gallalia.ararat.core.CrosswordState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DataSyncHelperTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()
    private val helper by lazy { DataSyncHelper.getInstance(context) }
    private val crosswordsFile = LanguageMediator.getDatabaseFilename(context, DatabaseType.CROSSWORDS)

    private fun sync(type: CrosswordType = CrosswordType.QUICK, sessionId: String? = null, authCode: String? = null,
                     syncType: Int = DataSyncHelper.CROSSWORD_SYNC, forceLoad: Boolean = false): TestObserver<CrosswordsLoadingItem> {
        // The work finishes on other threads, so the main looper is pumped until the observer has
        // at least one value or error.
        val observer = helper.getSyncStrategy(type, "2000-01-01", "2100-01-01", sessionId, authCode, syncType, 60, forceLoad).test()
        waitFor { observer.valueCount() + observer.errorCount() > 0 }
        return observer
    }

    /**
     * single() fails unless exactly one item was emitted.
     */
    private fun TestObserver<CrosswordsLoadingItem>.ids() = values().single().crosswords.map { it.id }

    @Test
    fun fullSyncWithAnAuthCodeLogsInUploadsProgressAndLoads() {
        val progressFile = LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS)
        // This is a 3×3 grid with letters stored row by row. Flag index 1 is therefore row 0,
        // column 1, the square asserted as cheated below.
        val state = CrosswordState(3, 3, "CA       ", BooleanArray(9).also { it[1] = true }, 9, 1, 1, 0).apply { playTimeMillis = 4000 }
        Paper.book().write(progressFile, hashMapOf("quick-1" to SavedSnapshot(state, true)))
        // Marking "quick-1" as updated makes the full sync upload its progress.
        Paper.book("QUICK").write(LanguageMediator.getDatabaseFilename(context, DatabaseType.UPDATED_CROSSWORD_IDS), setOf("quick-1"))

        // The auth code logs in, so the session id and player name are expected in shared
        // preferences and the player name in the stats file.
        val observer = sync(authCode = "ada", syncType = DataSyncHelper.FULL_SYNC)
        // The server's copy replaces the local one: the state went there and back as JSON.
        val restored = observer.values().single().progress.getValue("quick-1").crosswordState!!
        assertEquals(listOf('C', 'A', ' '), (0..2).map { restored.getLetter(0, it) })
        assertTrue(restored.isCheated(0, 1))
        assertEquals(4000L, restored.playTimeMillis)
        assertEquals(listOf("quick-1", "quick-2"), observer.ids())
        assertEquals("session-ada", SharedPrefUtil.getSessionId(context))
        assertEquals("Player ada", SharedPrefUtil.getPlayerName(context))
        assertEquals("Player ada", Paper.book().read<PlayerDetails>(LanguageMediator.getDatabaseFilename(context, DatabaseType.STATS))!!.playerName)
    }

    @Test
    fun fullSyncWithASessionLoads() {
        // A session is obtained by calling the server's login directly, and that session then
        // drives the full sync instead of an auth code.
        val sessionId = RestCall.get().login(LoginRequest("bob")).execute().body()!!.sessionId
        assertEquals(listOf("quick-1", "quick-2"), sync(sessionId = sessionId, syncType = DataSyncHelper.FULL_SYNC).ids())
        assertTrue(SharedPrefUtil.getLeaderboardActive(context))
    }

    @Test
    fun refusedSessionsAndLoginsFailWithTheirStatus() {
        // An unknown session fails with the server's 401 status wrapped in
        // PostToServerHttpException.
        val stale = sync(sessionId = "session-gone", syncType = DataSyncHelper.FULL_SYNC).errors().single()
        assertEquals(401, (stale as PostToServerHttpException).code)
        // An empty auth code is refused with 403.
        val refused = sync(type = CrosswordType.CLASSIC, authCode = "", syncType = DataSyncHelper.FULL_SYNC).errors().single()
        assertEquals(403, (refused as PostToServerHttpException).code)
    }

    @Test
    fun cachedCrosswordsServeWithinTheCacheWindowAndMergeByVersion() {
        Paper.book("QUICK").write(crosswordsFile, hashMapOf(
            "quick-1" to catDto("quick-1").copy(title = "Newer", version = 2),
            "quick-2" to catDto("quick-2").copy(title = "Older", version = 0)))
        val titles = sync().values().single().crosswords.map { it.crossword.title }
        // The cached "quick-1" at version 2 keeps its title "Newer". The cached "quick-2" at
        // version 0 gives way to the server's copy, whose title is "Quick Card".
        assertEquals(listOf("Quick Card", "Newer"), titles)

        // This points RestCall at a closed loopback port, and AppTest's @After restores the server
        // URL. Within the cache window a normal sync still returns the two stored crosswords.
        // Forcing a load must hit the network, so it fails with an IOException.
        System.setProperty("crossworx.api.url", "http://127.0.0.1:1")
        RestCall.init(context)
        assertEquals(2, sync().values().single().crosswords.size)
        assertTrue(sync(forceLoad = true).errors().single() is IOException)
    }

    @Test
    fun offlineLoadsFromDisk() {
        Paper.book("QUICK").write(crosswordsFile, hashMapOf("cat" to catDto()))
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, even a full sync with an auth code returns only what is stored
        // on disk.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(listOf("cat"), sync(authCode = "ada", syncType = DataSyncHelper.FULL_SYNC).ids())
    }

    @Test
    fun localLoadBuildsV3AndWsjPuzzlesAndLeavesOutABrokenOne() {
        val wsj = RestCall.get().getCrosswordsForTime(CrosswordType.CLASSIC, "2000-01-01", "2100-01-01").execute().body()!!.single()
        // The extra word is a copy of the first word placed at row 7, past the three rows the
        // other words fill. The local build drops this crossword and keeps the rest.
        val broken = catDto("broken").copy(words = catDto().words + catDto().words[0].copy(row = 7))
        Paper.book("QUICK").write(crosswordsFile, hashMapOf<String, CrosswordDto>("cat" to catDto(), "classic-1" to wsj, "broken" to broken))

        val crosswords = sync(syncType = DataSyncHelper.LOCAL_SYNC).values().single().crosswords.associateBy { it.id }
        assertEquals(setOf("cat", "classic-1"), crosswords.keys)
        val cat = crosswords.getValue("cat").crossword.words.map { "${it.number}${it.direction} ${it.hint}" }
        // Each word reads as its number, then its direction digit, then its hint. In a full 3×3
        // grid the across words are numbered 1, 4 and 5 and the down words 1, 2 and 3. The "(3)"
        // comes from the WordDto length field, while the classic puzzle's hints get no length
        // appended.
        assertEquals(listOf("10 Pet that purrs (3)", "40 Exist (3)", "50 Nine plus one (3)", "11 Feline (3)", "21 Plural of is (3)", "31 Number of fingers (3)"), cat)
        val heart = crosswords.getValue("classic-1").crossword
        assertEquals("Classic Heart", heart.title)
        assertEquals(listOf("10 HEART Organ that pumps", "11 HEART Centre of feeling", "21 ANGER Wrath", "31 TORCH Light to carry",
            "40 ANGER Rage", "50 TORCH Flaming stick"),
            heart.words.map { "${it.number}${it.direction} ${it.solution.joinToString("")} ${it.hint}" })
    }
}
