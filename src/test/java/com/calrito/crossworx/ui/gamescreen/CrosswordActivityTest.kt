/*
 * Exercises CrosswordActivity through its own widgets: the on-screen keyboard, the toolbar hint
 * menu and hardware key events. Each test opens the screen with the 3×3 "cat" container and an
 * optional saved state, types words, and checks the grid state, toasts, dialogs, credits and
 * stored progress. Pausing the activity writes progress to Paper, and reopening with that state
 * restores it. The fill helper relies on 3 Down being selected first and on the "next" key
 * stepping through 1, 4 and 5 Across.
 */
package com.calrito.crossworx.ui.gamescreen

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import com.calrito.crossworx.AppTest
import com.calrito.crossworx.R
import com.calrito.crossworx.catContainer
import com.calrito.crossworx.playgames.SavedSnapshot
import com.calrito.crossworx.screenshot
import com.calrito.crossworx.signIn
import com.calrito.crossworx.util.DatabaseType
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import io.paperdb.Paper
import java.io.File
import java.time.Duration
import org.gallalia.ararat.core.CrosswordState
import org.gallalia.ararat.view.CrosswordView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode makes screenshot draw real pixels into its PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrosswordActivityTest : AppTest() {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The state extra is null unless a saved or solved state is passed, as the reopening tests do.
     */
    private fun open(state: CrosswordState? = null): ActivityController<CrosswordActivity> {
        val intent = Intent(context, CrosswordActivity::class.java)
            .putExtra("extraCrosswordContainer", catContainer())
            .putExtra("extraCrosswordState", state)
        return Robolectric.buildActivity(CrosswordActivity::class.java, intent).setup().also {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) // the keyboard wires its keys
        }
    }

    private fun CrosswordActivity.grid() = findViewById<CrosswordView>(R.id.fragment_crossword_view)

    /**
     * Throws if no key shows exactly that text.
     */
    private fun CrosswordActivity.key(letter: String) = keys(findViewById(R.id.fragment_crossword_keyboard)).first { it.text == letter }

    /**
     * Walks the keyboard's view tree recursively and collects every TextView, including nested
     * ones.
     */
    private fun keys(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { keys(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun CrosswordActivity.type(word: String) = word.forEach { key(it.toString()).performClick() }

    private fun CrosswordActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun CrosswordActivity.hint(id: Int) {
        findViewById<Toolbar>(R.id.fragment_crossword_toolbar).menu.performIdentifierAction(id, 0)
    }

    /**
     * The key tagged "next" moves the selection to the next word.
     */
    private fun CrosswordActivity.next() = findViewById<View>(R.id.fragment_crossword_keyboard).findViewWithTag<View>("next").performClick()

    /** Fills the grid: 3 Down is selected first, then the words follow 1 Across, 4 Across, 5 Across. */
    private fun CrosswordActivity.fill(middle: String = "ARE") {
        type("TEN"); next(); type("CAT"); next(); type(middle); next(); type("TEN")
    }

    @Test
    fun typingTheRightLettersSolvesThePuzzleAndReportsAchievements() {
        // Signs in first so that solving runs with a player name and session.
        signIn()
        val activity = open().get()
        // The screen opens on 3 Down, whose answer is TEN.
        assertEquals("Down 3", activity.text(R.id.fragment_crossword_block))
        assertEquals("Number of fingers (3)", activity.text(R.id.fragment_crossword_hint))
        activity.type("TEN")
        activity.next()
        assertEquals("Across 1", activity.text(R.id.fragment_crossword_block))
        activity.type("CAT"); activity.next(); activity.type("ARE"); activity.next()
        screenshot(activity, File("target/game-screen.png"))
        activity.type("TE")
        // The last letter arrives as a hardware key event through onKeyDown rather than the
        // on-screen key, and it completes the grid.
        activity.onKeyDown(KeyEvent.KEYCODE_N, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_N))

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Only the prefix is checked because the elapsed time varies.
        assertTrue(dialog.findViewById<TextView>(R.id.dialog_crossword_time).text.startsWith("You solved it in 0:0"))
        assertFalse(activity.grid().isEditable)
        // Achievements are read from the preferences file named here: one flag for a puzzle solved
        // without cheating and a counter that stands at 1 after one solve.
        val achievements = context.getSharedPreferences("play_games_stand_in", 0)
        assertTrue(achievements.getBoolean(context.getString(R.string.first_no_cheat_puzzle_achievement_id), false))
        assertEquals(1, achievements.getInt(context.getString(R.string.progressive_10_puzzles_achievement_id), 0))
        dialog.dismiss()
        // Idling runs the dismiss handling, after which the keyboard is hidden.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_crossword_keyboard).visibility)
    }

    @Test
    fun aFullButWrongGridSaysSoAndBackspaceClears() {
        val activity = open().get()
        // Typing ARX into 4 Across puts X on the square that 3 Down shares as E. That leaves 8 of
        // 9 squares right and 1 wrong.
        activity.fill(middle = "ARX")
        assertEquals("Not correct yet: 1 squares are wrong", ShadowToast.getTextOfLatestToast())
        activity.onKeyDown(KeyEvent.KEYCODE_DEL, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        // Backspace clears one right letter, so 8 solved becomes 7 while the single wrong square
        // stays.
        assertEquals(listOf(7, 1), activity.grid().state!!.let { listOf(it.squaresSolved, it.squaresWrong) })
    }

    @Test
    fun pausingSavesProgressAndReopeningRestoresIt() {
        val controller = open()
        controller.get().type("TEN")
        // Pausing saves the state under the crossword id "cat" and adds that id to the QUICK
        // book's updated-ids set. The three letters of TEN count as 3 solved squares.
        controller.pause()

        val snapshot = Paper.book().read<HashMap<String, SavedSnapshot>>(
            LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS))!!["cat"]!!
        assertEquals(3, snapshot.crosswordState!!.squaresSolved)
        assertEquals(setOf("cat"), Paper.book("QUICK").read<Set<String>>(
            LanguageMediator.getDatabaseFilename(context, DatabaseType.UPDATED_CROSSWORD_IDS)))

        val reopened = open(snapshot.crosswordState).get()
        assertEquals(3, reopened.grid().state!!.squaresSolved)
    }

    @Test
    fun timeInTheBackgroundIsNotPlayTime() {
        val controller = open()
        controller.pause().stop()
        // Real time passes while the activity is stopped, and the play time saved at the next
        // pause must stay under that 1.5 s gap.
        Thread.sleep(1500)
        controller.start().resume().pause()
        val snapshot = Paper.book().read<HashMap<String, SavedSnapshot>>(
            LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS))!!["cat"]!!
        assertTrue(snapshot.crosswordState!!.playTimeMillis < 1500)
    }

    @Test
    fun reopeningASolvedPuzzleSaysItIsSolved() {
        // The state of a fully typed grid is reused to reopen the puzzle as already solved.
        val solved = open().get().apply { fill() }.grid().state
        val activity = open(solved).get()
        assertEquals("You've already solved this puzzle", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_crossword_keyboard).visibility)
    }

    @Test
    fun hintsCostACoinEach() {
        val activity = open().get()
        // With nothing wrong, this hint only shows a toast, and no coin is taken.
        activity.hint(R.id.menu_crossword_fragment_reveal_wrong)
        assertEquals("Nothing is wrong so far", ShadowToast.getTextOfLatestToast())

        activity.hint(R.id.menu_crossword_fragment_easy_word)
        // Each paid hint takes one coin, so the credits step from 24 to 23 and then to 22.
        assertEquals(24L, SharedPrefUtil.readCredits(context))
        // The easy-word hint dims keys whose letters are not in the selected answer TEN: Q fades
        // to 0.1 while N stays fully visible.
        assertEquals(0.1f, activity.key("Q").alpha)
        assertEquals(1f, activity.key("N").alpha)

        activity.hint(R.id.menu_crossword_fragment_reveal_letter)
        assertEquals(23L, SharedPrefUtil.readCredits(context))
        // Revealing a letter solves square 0 of the selected word and counts as one cheated
        // square.
        assertTrue(activity.grid().isSquareSolved(activity.grid().selectedWord, 0))
        assertEquals(1, activity.grid().state!!.squaresCheated)

        // The typed X is a wrong letter, so revealing wrong squares now costs a coin and changes
        // the grid's marker display mode.
        activity.type("X")
        activity.hint(R.id.menu_crossword_fragment_reveal_wrong)
        assertEquals(22L, SharedPrefUtil.readCredits(context))
        assertEquals(4, activity.grid().markerDisplayMode)
    }

    @Test
    fun withoutCoinsAHintIsNotGiven() {
        // With zero credits, revealing a letter changes neither the credits nor the cheated count.
        SharedPrefUtil.writeCredits(context, 0)
        val activity = open().get()
        activity.hint(R.id.menu_crossword_fragment_reveal_letter)
        assertEquals(0L, SharedPrefUtil.readCredits(context))
        assertEquals(0, activity.grid().state!!.squaresCheated)
    }

    @Test
    fun germanKeyboardTypesUmlauts() {
        SharedPrefUtil.setSelectedLanguage(context, "de")
        val activity = open().get()
        activity.type("Ä")
        // Ä lands at row 0, column 2, the first square of 3 Down, which is selected on opening.
        assertEquals('Ä', activity.grid().state!!.getLetter(0, 2))
    }
}
