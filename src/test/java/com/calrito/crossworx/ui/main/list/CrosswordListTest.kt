/*
 * Tests the crossword list in the main screen's quick category: how each item shows title,
 * progress and price; how free, paid and subscriber unlocks go; and how the list copes with a
 * stale session, an unreachable server, an empty earlier month and syncs cut short. Progress is
 * planted in the Paper progress book as SavedSnapshot maps keyed by crossword id, and coins go in
 * through SharedPrefUtil, so purchases are checked by reading both back. The last two tests hold
 * TestServer.server's lock to keep the first sync in flight while the activity is left or the
 * month changes.
 */
package com.calrito.crossworx.ui.main.list

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calrito.crossworx.AppTest
import com.calrito.crossworx.R
import com.calrito.crossworx.TestServer
import com.calrito.crossworx.catDto
import com.calrito.crossworx.net.RestCall
import com.calrito.crossworx.playgames.SavedSnapshot
import com.calrito.crossworx.ui.gamescreen.CrosswordActivity
import com.calrito.crossworx.ui.main.MainActivity
import com.calrito.crossworx.util.DatabaseType
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.waitFor
import com.jaredrummler.materialspinner.MaterialSpinner
import io.paperdb.Paper
import org.gallalia.ararat.core.CrosswordState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class CrosswordListTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Paper key for the progress map under the current language.
     */
    private val progressFile = LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS)

    /**
     * Waits for the expected item count, then measures and lays out the list at 1080 by 1920 so
     * its view holders are bound; without a layout, findViewHolderForAdapterPosition would return
     * null.
     */
    private fun start(items: Int = 2): Pair<MainActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.fragment_crossword_list_recyclerview)
        waitFor { (list.adapter?.itemCount ?: 0) == items }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return activity to list
    }

    /**
     * Throws a NullPointerException, failing the test, when the position has no bound holder.
     */
    private fun RecyclerView.item(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Null when the activity has started nothing since the last call, because each read takes the
     * intent off the shadow's queue.
     */
    private fun MainActivity.startedGame() = shadowOf(this).nextStartedActivity?.component?.className

    @Test
    fun itemsShowTitleProgressAndPrice() {
        // quick-1 is a full 3 by 3 grid played for 65,000 ms, which shows as 1:05; quick-2 has
        // "CARD" in 4 of its 16 squares, which shows as 25% solved.
        Paper.book().write(progressFile, hashMapOf(
            "quick-1" to SavedSnapshot(CrosswordState(3, 3, "CATARETEN", BooleanArray(9), 9, 9, 0, 0).apply { playTimeMillis = 65_000 }, false),
            "quick-2" to SavedSnapshot(CrosswordState(4, 4, "CARD" + " ".repeat(12), BooleanArray(16), 16, 4, 0, 0), false)))
        val (_, list) = start()

        assertEquals("Quick Cat", list.item(0).text(R.id.item_crossword_name))
        assertEquals("Solved in 1:05", list.item(0).text(R.id.item_crossword_info))
        assertEquals(View.VISIBLE, list.item(0).findViewById<View>(R.id.item_crossword_complete).visibility)
        // Item 0 needs no purchase, so its coin badge is hidden; item 1 costs 2 coins.
        assertEquals(View.GONE, list.item(0).findViewById<View>(R.id.item_crossword_purchase).visibility)
        assertEquals("25% solved", list.item(1).text(R.id.item_crossword_info))
        assertEquals(View.VISIBLE, list.item(1).findViewById<View>(R.id.item_crossword_purchase).visibility)
        assertEquals("2", list.item(1).text(R.id.item_crossword_coins_info))
    }

    @Test
    fun freeCrosswordOpensAtOnce() {
        val (activity, list) = start()
        // The free item starts CrosswordActivity straight away, with no dialog.
        list.item(0).performClick()
        assertEquals(CrosswordActivity::class.java.name, activity.startedGame())
    }

    @Test
    fun paidCrosswordIsBoughtWithCoinsAfterConfirming() {
        val (activity, list) = start()
        list.item(1).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Unlock this crossword for 2 coins?", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs what the confirmation posts before the balance and progress are read.
        shadowOf(Looper.getMainLooper()).idle()

        // 23 is the 25 starting coins less the price of 2.
        assertEquals(23L, SharedPrefUtil.readCredits(context))
        // The purchase is recorded on quick-2's saved snapshot.
        assertTrue(Paper.book().read<HashMap<String, SavedSnapshot>>(progressFile)!!["quick-2"]!!.isPurchased)
        assertEquals(CrosswordActivity::class.java.name, activity.startedGame())
    }

    @Test
    fun tooFewCoinsOpenNothing() {
        // One coin is below the price of 2.
        SharedPrefUtil.writeCredits(context, 1)
        val (activity, list) = start()
        list.item(1).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The balance stays at 1, and no game opens.
        assertEquals(1L, SharedPrefUtil.readCredits(context))
        assertNull(activity.startedGame())
    }

    @Test
    fun subscriberUnlocksWithoutADialog() {
        // The promotion flag makes the player a subscriber, so paid items show no price and open
        // for free.
        SharedPrefUtil.setPromotionActive(context, true)
        val (activity, list) = start()
        assertEquals(View.GONE, list.item(1).findViewById<View>(R.id.item_crossword_purchase).visibility)
        list.item(1).performClick()
        assertTrue(Paper.book().read<HashMap<String, SavedSnapshot>>(progressFile)!!["quick-2"]!!.isPurchased)
        assertEquals(CrosswordActivity::class.java.name, activity.startedGame())
        // The 25 coins stay untouched.
        assertEquals(25L, SharedPrefUtil.readCredits(context))
    }

    @Test
    fun staleSessionIsDroppedAndTheListStillLoads() {
        // The server does not know "session-gone".
        SharedPrefUtil.setSessionId(context, "session-gone")
        start()
        // The list still reaches two items, and the stored session id is cleared.
        assertNull(SharedPrefUtil.getSessionId(context))
    }

    @Test
    fun unreachableServerFallsBackToCachedCrosswords() {
        // Caches the cat crossword in the QUICK book, published one day (86,400 s) before now in
        // epoch seconds.
        Paper.book("QUICK").write(LanguageMediator.getDatabaseFilename(context, DatabaseType.CROSSWORDS),
            hashMapOf("cat" to catDto().copy(published = System.currentTimeMillis() / 1000 - 86_400)))
        // Points the API at port 1 on the loopback address and rebuilds RestCall, so the next
        // requests fail to connect.
        System.setProperty("crossworx.api.url", "http://127.0.0.1:1")
        RestCall.init(context)
        // Only the one cached crossword can show, and the network error panel stays hidden.
        val (activity, _) = start(items = 1)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_crossword_list_network_error).visibility)
    }

    @Test
    fun anEarlierMonthWithoutCrosswordsShowsTheEmptyView() {
        val (activity, _) = start()
        // Expanding the spinner builds its drop-down list before an item is clicked.
        val spinner = activity.findViewById<MaterialSpinner>(R.id.fragment_crossword_list_spinner)
        spinner.expand()
        spinner.listView.performItemClick(null, 2, 2L) // the month before last (the list leaves out the selected entry)
        // An earlier month with no crosswords shows the empty view.
        waitFor { activity.findViewById<View>(R.id.fragment_crossword_list_empty).visibility == View.VISIBLE }
    }

    /** Starts the main screen until its first sync is under way; call it holding the server's lock. */
    private fun startSyncing() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        // The progress view turning visible marks the first sync as started.
        waitFor { it.get().findViewById<View>(R.id.fragment_crossword_list_progress).visibility == View.VISIBLE }
    }

    // The stand-in server answers under its own lock: holding it keeps the first sync in flight.
    @Test
    fun leavingWhileTheListSyncsEndsTheSyncQuietly() {
        // A crash on a background thread would not fail the test by itself, so every uncaught
        // exception is collected here instead.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The activity is torn down while the lock holds the server's answer back, so that
            // answer arrives after destroy.
            synchronized(TestServer.server) { startSyncing().pause().stop().destroy() }
            // Gives late callbacks 1.5 s to run, with waitFor doing the waiting.
            val end = System.currentTimeMillis() + 1500
            waitFor { System.currentTimeMillis() > end }
        } finally {
            // The default handler is put back even when the block throws.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        // Any crash recorded during those 1.5 s fails the test.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun pickingAnotherMonthDropsTheEarlierSync() {
        // The month switch happens while the lock holds the first sync back.
        val activity = synchronized(TestServer.server) {
            startSyncing().get().also {
                val spinner = it.findViewById<MaterialSpinner>(R.id.fragment_crossword_list_spinner)
                spinner.expand()
                spinner.listView.performItemClick(null, 2, 2L)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        // Once the lock is released, the first sync may answer, but the list must stay empty with
        // the later month's result.
        waitFor { activity.findViewById<View>(R.id.fragment_crossword_list_empty).visibility == View.VISIBLE }
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.fragment_crossword_list_recyclerview).adapter!!.itemCount)
    }
}
