/*
 * Drives CrosswordView directly on the cat crossword in a 300 by 300 layout, feeding it touch
 * events and input calls and recording what its state listener reports. Tests cover tap selection
 * and direction turning, solve and unsolve events, input refused by the validator or in cover
 * mode, and the long-press callback.
 */
package org.gallalia.ararat.view

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.calrito.crossworx.catContainer
import org.gallalia.ararat.core.Crossword
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs on the plain Robolectric runner rather than AppTest, as only the view is needed.
 */
@RunWith(RobolectricTestRunner::class)
class CrosswordViewTest {
    private val events = mutableListOf<String>()
    /**
     * Each test gets a fresh view and event list, since JUnit builds a new instance for every
     * test.
     */
    private val view = CrosswordView(RuntimeEnvironment.getApplication()).apply {
        setCrossword(catContainer().crossword)
        measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        layout(0, 0, 300, 300)
        setOnStateChangeListener(object : CrosswordView.OnStateChangeListener {
            override fun onCrosswordChanged(view: CrosswordView) { events += "changed" }
            override fun onCrosswordSolved(view: CrosswordView) { events += "solved" }
            override fun onCrosswordUnsolved(view: CrosswordView) { events += "unsolved" }
        })
    }

    /**
     * Aims at the centre of a 100-pixel square, so row 1, column 2 lands at (250, 150); down and
     * up come 10 ms apart.
     */
    private fun tap(row: Int, column: Int) {
        val time = SystemClock.uptimeMillis()
        val (x, y) = column * 100f + 50 to row * 100f + 50
        view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Turns a word into its number plus A or D, such as "4A"; a null word gives null.
     */
    private fun Crossword.Word?.name() = this?.let { "${it.number}${if (it.direction == Crossword.ACROSS) "A" else "D"}" }

    @Test
    fun aTapSelectsASquareAndASecondTapTurnsTheDirection() {
        tap(1, 2)
        assertEquals("4A" to 2, view.selectedWord.name() to view.selectedCell)
        // A second tap on the same square turns to the down word through it, where the square is
        // cell 1.
        tap(1, 2)
        assertEquals("3D" to 1, view.selectedWord.name() to view.selectedCell)
        tap(0, 1)
        assertEquals("2D" to 0, view.selectedWord.name() to view.selectedCell)
    }

    @Test
    fun solvingThenClearingASquareReportsSolvedThenUnsolved() {
        view.solveCrossword()
        // Solving reports one change and then solved.
        assertEquals(listOf("changed", "solved"), events)
        tap(0, 0)
        view.handleBackspace()
        assertEquals("C", view.state.getLetter(0, 0).toString()) // a revealed square stays
        // Reset brings the state back, reported as a change and then unsolved.
        view.reset()
        assertEquals(listOf("changed", "unsolved"), events.takeLast(2))
    }

    @Test
    fun theValidatorAndCoverModeStopInput() {
        // The validator refuses "X", so that key leaves square (0,0) blank.
        view.setInputValidator { it != "X" }
        view.selectNextWord()
        view.handleInput('X')
        assertEquals(' ', view.state.getLetter(0, 0))
        // Cover mode drops the selection, so the next input fills nothing.
        view.setInCovermode(true)
        assertNull(view.selectedWord)
        view.handleInput('C')
        assertEquals(0, view.state.squaresSolved)
    }

    @Test
    fun aLongPressNamesTheSquare() {
        var pressed: Pair<String?, Int>? = null
        view.setOnLongPressListener { _, word, cell -> pressed = word.name() to cell }
        val time = SystemClock.uptimeMillis()
        // Only a down event is sent. Advancing the main looper by a second lets the view's delayed
        // long-press run, at the same square as in the tap test.
        view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 250f, 150f, 0))
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals("4A" to 2, pressed)
    }
}
