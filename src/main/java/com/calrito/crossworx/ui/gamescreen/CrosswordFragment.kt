/*
 * Runs one crossword puzzle screen: it loads a puzzle and an optional saved state, wires the grid
 * view, on-screen keyboard, hardware keys and toolbar hint actions to each other, and tracks
 * credits, play time and completion. Progress comes from the fragment arguments, or from the saved
 * instance state when that exists, and is written back to Paper storage on pause and on solve.
 * Hint actions spend one credit through checkAndDeductOneCredit unless the host activity reports a
 * subscription. Play time is kept as a running total plus the time since the last start or resume,
 * so saveGameState must run before onPause adds the elapsed time. Solving locks the grid, reports
 * Play Games achievements, shows a time dialog and then asks for an in-app review.
 */
package com.calrito.crossworx.ui.gamescreen

import android.app.AlertDialog
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.calrito.crossworx.R
import com.calrito.crossworx.data.CrosswordContainer
import com.calrito.crossworx.playgames.SavedSnapshot
import com.calrito.crossworx.ui.main.BillingBaseActivity
import com.calrito.crossworx.util.DatabaseType
import com.calrito.crossworx.util.GERMAN_ISO
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.util.sendAnalyticsFeedbackShown
import com.calrito.crossworx.util.sendAnalyticsOnFinishCrossword
import com.calrito.crossworx.util.sendAnalyticsOnNotEnoughCoins
import com.calrito.crossworx.util.sendAnalyticsOnOpenCrossword
import com.calrito.crossworx.util.sendAnalyticsOnSpendCoinEasyWord
import com.calrito.crossworx.util.sendAnalyticsOnSpendCoinLetter
import com.calrito.crossworx.util.sendAnalyticsOnSpendCoinReveal
import com.calrito.crossworx.util.setup
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

import io.paperdb.Paper

import java.util.HashMap

import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.core.CrosswordState
import org.gallalia.ararat.view.CrosswordView
import org.gallalia.ararat.view.CrosswordView.OnLongPressListener
import org.gallalia.ararat.view.CrosswordView.OnSelectionChangeListener
import org.gallalia.ararat.view.CrosswordView.OnStateChangeListener

/**
 * Hosts the grid and receives its state, selection and long-press callbacks; it must be created
 * through newInstance so the required arguments are present.
 */
class CrosswordFragment : Fragment(), OnLongPressListener,
    OnStateChangeListener, OnSelectionChangeListener {

    /**
     * Set in onViewCreated from the arguments; reading it before then throws because it is
     * lateinit.
     */
    private lateinit var crosswordContainer : CrosswordContainer
    /**
     * Once true, typing, backspace and every hint action are ignored and the keyboard is hidden;
     * it is set from the restored state or when the puzzle is solved.
     */
    private var isCompletedAlready = false
    /**
     * Wall-clock start of the current visible stretch, reset in onViewCreated and onResume.
     */
    private var timeStarted : Long = 0
    /**
     * Play time gathered before the current stretch; the full time is this plus now minus
     * timeStarted.
     */
    private var totalTimeSpent : Long = 0

    /**
     * Read fresh on every access from the host activity, so a subscription that changes while the
     * screen is open affects the next hint action.
     */
    private val isSubscribed: Boolean
        get() {
            return parentActivity().isSubscribed()
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_crossword, container, false)

    /**
     * Maps a physical key press onto the grid: Delete erases, right and left arrows move between
     * words, and any other key is typed when it is a letter of the current language.
     */
    fun handleHardwareKeyEvent(event: KeyEvent): Unit {

        // A solved puzzle accepts no key input at all, not even word navigation.
        if (isCompletedAlready) return

        when (event.keyCode) {
            KeyEvent.KEYCODE_DEL -> {
                requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                    .handleBackspace()
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                    .selectNextWord()
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                    .selectPreviousWord()
            }
            else -> {
                // Keys without a printable character report 0, which is in neither alphabet and is
                // dropped below.
                val char = event.unicodeChar.toChar()
                // Character upper-casing leaves 'ß' unchanged, so it is mapped by hand to the
                // capital 'ẞ' that appears in the German alphabet.
                val upperChar : Char = when(char){
                    'ß' -> 'ẞ'
                    else -> char.toUpperCase()
                }

                val currentSelectedLanguage = LanguageMediator.getCurrentSelectedLanguage(context)

                // German adds Ä, Ö, Ü and ẞ; for any other language only A to Z pass, so 'ẞ' typed
                // under English is ignored.
                val alphabet = if(currentSelectedLanguage == GERMAN_ISO){"ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜẞ"}else{"ABCDEFGHIJKLMNOPQRSTUVWXYZ"}

                if (alphabet.contains(upperChar)){
                    requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                        .handleInput(upperChar)
                }
            }
        }
    }

    /**
     * Builds the screen in a fixed order: restore state and timers, set up the toolbar actions,
     * configure the grid, hook up the keyboard, show credits or subscription status, then
     * optionally run the onboarding tour.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Start from the state passed to newInstance, which may be null for a fresh puzzle.
        var initialState = requireArguments().getSerializable(EXTRA_CROSSWORD_STATE) as CrosswordState?
        if (savedInstanceState != null) {
            (savedInstanceState.getSerializable(EXTRA_SAVED_CROSSWORD_STATE) as? CrosswordState)
                ?.let {
                    // State saved by onSaveInstanceState holds the latest edits, so it replaces
                    // the argument state after recreation.
                    initialState = it
                }
        }

        crosswordContainer = requireArguments().getSerializable(EXTRA_CROSSWORD_CONTAINER) as CrosswordContainer

        // Only an explicit true counts; a null state means an unfinished puzzle.
        isCompletedAlready = initialState?.isCompleted == true

        timeStarted = System.currentTimeMillis()
        // Resume the clock from the stored play time; with no state the count starts at zero.
        totalTimeSpent = initialState?.playTimeMillis ?: 0

        requireView().findViewById<Toolbar>(R.id.fragment_crossword_toolbar)
            .inflateMenu(R.menu.menu_crossword_fragment)

        requireView().findViewById<Toolbar>(R.id.fragment_crossword_toolbar)
            .setNavigationOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    activity?.onBackPressed()
                }
            })

        requireView().findViewById<Toolbar>(R.id.fragment_crossword_toolbar)
            .setOnMenuItemClickListener(object: Toolbar.OnMenuItemClickListener{
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    when (item.itemId) {
                        // Easy word: limits the keyboard to the letters of the selected word's
                        // solution and records that solution as easy, for one credit.
                        R.id.menu_crossword_fragment_easy_word -> {
                            val selectedWord = requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).selectedWord
                            selectedWord?.let {word ->
                                //check if is easy word already
                                val alreadySolved = requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).easyWords.contains(word.solution)
                                // Nothing is charged when the puzzle is solved or the word is
                                // already easy, so the same word never costs twice.
                                if (!isCompletedAlready && !alreadySolved) {
                                    if(checkAndDeductOneCredit("easy_word")) {
                                        val solution = word.solution
                                        //limit the keyboard to the word's letters and mark it as easy word
                                        requireView().findViewById<CustomKeyboard>(R.id.fragment_crossword_keyboard).removeOtherChars(solution)
                                        // Appends this solution to the grid's easy-word list;
                                        // onSelectionChanged reads that list to reapply the
                                        // keyboard limit when the user returns to the word.
                                        requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).setEasyWords(requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).easyWords + listOf(solution))

                                        context?.sendAnalyticsOnSpendCoinEasyWord()
                                    }
                                }
                            }
                            return true
                        }
                        // Reveal letter: fills in the selected cell of the selected word for one
                        // credit, unless that square is already solved.
                        R.id.menu_crossword_fragment_reveal_letter -> {
                            val selectedWord =
                                requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).selectedWord
                            selectedWord?.let { word ->
                                //check if the selected square is solved already
                                val alreadySolved = requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                                    .isSquareSolved(word, requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).selectedCell)
                                if (!isCompletedAlready && !alreadySolved) {
                                    if(checkAndDeductOneCredit("letter")) {
                                        requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                                            .solveChar(word, requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).selectedCell)

                                        context?.sendAnalyticsOnSpendCoinLetter()

                                    }
                                }
                            }
                            return true
                        }
                        // Reveal wrong: marks incorrect squares for one credit. Credits are
                        // checked first so an empty balance opens the shop even when nothing is
                        // wrong.
                        R.id.menu_crossword_fragment_reveal_wrong -> {

                            if(!isSubscribed && SharedPrefUtil.readCredits(context) <= 0L){

                                parentActivity().showShop()

                                context?.sendAnalyticsOnNotEnoughCoins("reveal")

                                return true
                            }

                            // Example: 2 wrong squares and no wrong-marker shown spends a credit
                            // and turns the marker on; 0 wrong squares shows a toast and charges
                            // nothing.
                            if (requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).state!!.squaresWrong > 0){
                                if(!isCompletedAlready && requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).markerDisplayMode != CrosswordView.MARKER_SHOW_WRONG) {
                                    // The result is not checked because the guard above already
                                    // ensured a subscription or at least one credit.
                                    checkAndDeductOneCredit("reveal")
                                    // onCrosswordChanged sets this mode back to 0 on the next
                                    // edit, so asking again after a change costs another credit.
                                    requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).markerDisplayMode = CrosswordView.MARKER_SHOW_WRONG

                                    context?.sendAnalyticsOnSpendCoinReveal()

                                }
                            }else{
                                Toast.makeText(view.context, R.string.nothing_wrong, Toast.LENGTH_SHORT).show()
                            }
                            return true
                        }
                        else -> return true
                    }
                }

            })

        // Loads the puzzle and sets the grid's callbacks and input options before restoring state,
        // so the restored cells apply to the loaded crossword.
        requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).apply {
            setCrossword(crosswordContainer.crossword)
            setOnLongPressListener(null);
            setOnStateChangeListener(this@CrosswordFragment);
            setOnSelectionChangeListener(this@CrosswordFragment);
            // Any non-control first character is accepted; the alphabet filtering happens in
            // handleHardwareKeyEvent and on the custom keyboard.
            setInputValidator { ch ->
                !Character.isISOControl(ch.first())
            }
            undoMode = 0;
            // A puzzle that was already completed opens read-only.
            isEditable = !isCompletedAlready
            inputMode = 0;
            initialState?.let { restoreState(it) }

            // Stepping forward and back leaves a word selected and passes through the selection
            // listener set above, which fills in the hint, the direction label and the keyboard
            // limit.
            selectNextWord()
            selectPreviousWord()
        }

        // Typing and backspace are blocked once solved, while next and previous stay active so the
        // solved grid can still be browsed.
        requireView().findViewById<CustomKeyboard>(R.id.fragment_crossword_keyboard).setKeyboardCallback(object: KeyboardCallback{
            override fun onKey(keyValue: Char) {
                if (!isCompletedAlready) {
                    requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                        .handleInput(keyValue)
                }
            }

            override fun onBackspace() {
                if (!isCompletedAlready) {
                    requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                        .handleBackspace()
                }
            }

            override fun onNext() {
                requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                    .selectNextWord()
            }

            override fun onPrev() {
                requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                    .selectPreviousWord()
            }

        })

        // Subscribers see a star and a subscription notice; everyone else sees the credit balance,
        // and tapping it opens the shop.
        if(isSubscribed){
            val credits = requireView().findViewById<TextView>(R.id.fragment_crossword_credits_text)
            credits.setText(getString(R.string.subscribed))

            requireView().findViewById<ImageView>(R.id.fragment_crossword_credits_icon).setImageResource(R.drawable.ic_baseline_star_16)

            requireView().findViewById<LinearLayout>(R.id.fragment_crossword_credits_container).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    AlertDialog.Builder(context)
                        .setMessage(R.string.active_subscription)
                        .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                        .show()
                }

            })
        }else{
            //Set credits
            val credits = requireView().findViewById<TextView>(R.id.fragment_crossword_credits_text)
            // This text is filled once here; later balance changes reach it through the preference
            // listener while the fragment is resumed.
            credits.setText(getString(R.string.credits, SharedPrefUtil.readCredits(context)))

            requireView().findViewById<ImageView>(R.id.fragment_crossword_credits_icon).setImageResource(R.drawable.ic_baseline_toll_16)

            requireView().findViewById<LinearLayout>(R.id.fragment_crossword_credits_container).setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    parentActivity().showShop()
                }

            })
        }

        // Hide the keyboard if the user already completed the crossword
        setCompletedCrosswordVisibility()

        //Send analytics
        context?.sendAnalyticsOnOpenCrossword(crosswordContainer.type.name, crosswordContainer.id)

        // The tour highlights the three hint actions in order: reveal wrong, reveal letter, easy
        // word.
        if (SharedPrefUtil.showCrosswordOnboarding(context)){

            // Any exception while building or starting the tour is only printed, and the screen
            // works without onboarding.
            try {
                val tapSequence = TapTargetSequence(activity)

                val onboardingSteps : MutableList<TapTarget> = mutableListOf()
                onboardingSteps.add(
                    (
                        TapTarget.forToolbarMenuItem(
                            requireView().findViewById<Toolbar>(R.id.fragment_crossword_toolbar),
                            R.id.menu_crossword_fragment_reveal_wrong,
                            getString(R.string.onboarding_cw_1_title),
                            getString(R.string.onboarding_cw_1_text)
                        )
                    ).setup().cancelable(true)
                        .tintTarget(true)
                        .transparentTarget(false)
                )

                onboardingSteps.add(
                    (
                        TapTarget.forToolbarMenuItem(
                            requireView().findViewById<Toolbar>(R.id.fragment_crossword_toolbar),
                            R.id.menu_crossword_fragment_reveal_letter,
                            getString(R.string.onboarding_cw_2_title),
                            getString(R.string.onboarding_cw_2_text)
                        )
                    ).setup().cancelable(true)
                        .tintTarget(true)
                        .transparentTarget(false)
                )

                onboardingSteps.add(
                    (
                        TapTarget.forToolbarMenuItem(
                            requireView().findViewById<Toolbar>(R.id.fragment_crossword_toolbar),
                            R.id.menu_crossword_fragment_easy_word,
                            getString(R.string.onboarding_cw_3_title),
                            getString(R.string.onboarding_cw_3_text)
                        )
                    ).setup().cancelable(true)
                        .tintTarget(true)
                        .transparentTarget(false)
                )

                // Finishing or cancelling the whole sequence dismisses the onboarding flag so it
                // is not shown again; continueOnCancel lets a cancelled step move on to the next
                // one.
                tapSequence.targets(*onboardingSteps.toTypedArray()).listener(object:
                    TapTargetSequence.Listener {
                    override fun onSequenceFinish() {
                        SharedPrefUtil.dismissCrosswordOnboarding(context)
                    }

                    override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {

                    }

                    override fun onSequenceCanceled(lastTarget: TapTarget?) {
                        SharedPrefUtil.dismissCrosswordOnboarding(context)
                    }

                }).considerOuterCircleCanceled(true)
                    .continueOnCancel(true)
                    .start()
            }
            catch (ex: Exception){
                ex.printStackTrace()
            }
        }
    }

    /**
     * Restarts the timing stretch and begins tracking credit changes only while the screen is in
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        timeStarted = System.currentTimeMillis()
        SharedPrefUtil.registerListener(context, listener)
    }

    /**
     * Saving must come before the total is increased: saveGameState already adds now minus
     * timeStarted. Example: 60000 ms stored and 30000 ms visible saves 90000, then the total
     * becomes 90000; the reverse order would save 120000.
     */
    override fun onPause() {
        super.onPause()
        // A solved puzzle was already saved in onCrosswordSolved and is not written again.
        if (!isCompletedAlready) saveGameState()
        totalTimeSpent += System.currentTimeMillis() - timeStarted
        SharedPrefUtil.unregisterListener(context, listener)
    }

    /**
     * Keeps the current grid state across recreation; onViewCreated prefers it over the argument
     * state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(
            EXTRA_SAVED_CROSSWORD_STATE,
            requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).state
        )
        super.onSaveInstanceState(outState)
    }

    /**
     * A first solve locks the grid, saves the completed state, reports achievements and shows the
     * result dialog; a repeat solve only shows a toast.
     */
    override fun onCrosswordSolved(view: CrosswordView) {
        if (isCompletedAlready) {

            Toast.makeText(
                view.context,
                R.string.youve_already_solved_the_puzzle,
                Toast.LENGTH_SHORT
            ).show()

        } else {
            // Set before saving, so later onPause calls skip saving and the completed snapshot
            // stays as written.
            isCompletedAlready = true
            view.isEditable = false

            saveGameState()

            //Achievements
            reportAchievements(view)

            showCrosswordSolvedDialog()
        }
    }

    /**
     * Reports to Play Games only when a Google account is signed in; with no account nothing
     * happens.
     */
    private fun reportAchievements(view: CrosswordView) {
        val acct = GoogleSignIn.getLastSignedInAccount(requireActivity())
        acct?.let {
            val client = Games.getAchievementsClient(requireActivity(), acct)
            client.unlock(getString(R.string.first_puzzle_achievement_id))

            //Increments
            client.increment(getString(R.string.progressive_10_puzzles_achievement_id), 1)
            client.increment(getString(R.string.progressive_100_puzzles_achievement_id), 1)
            client.increment(getString(R.string.progressive_500_puzzles_achievement_id), 1)
            client.increment(getString(R.string.progressive_1000_puzzles_achievement_id), 1)

            //Cheat-based achievements
            val state = view.state
            // A solve with no cheated squares unlocks the no-cheat achievements; one to three
            // cheated squares unlock the three-cheat one instead.
            if (state != null && state.squaresCheated == 0){
                client.unlock(getString(R.string.first_no_cheat_puzzle_achievement_id))
                client.increment(getString(R.string.progressive_10_puzzles_no_cheat_achievement_id), 1)
            }else if(view.state?.squaresCheated!! <= 3){
                client.unlock(getString(R.string.first_3_cheat_puzzle_achievement_id))
            }

            //Cryptic achievement
            if(crosswordContainer.points > 1000){
                client.unlock(getString(R.string.first_cryptic_puzzle_achievement_id))
            }

        }
    }

    override fun onCrosswordUnsolved(view: CrosswordView) {

    }

    override fun onCellLongPressed(view: CrosswordView, word: Crossword.Word, cell: Int) {
        val popup = PopupMenu(requireActivity(), view)
        popup.menuInflater.inflate(R.menu.menu_crossword_popup, popup.menu)

        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when (item?.itemId ?: 0) {
                    R.id.menu_crossword_popup_square -> {
                        // Fill current square
                        requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                            .solveChar(word, cell)
                    }
                    R.id.menu_crossword_popup_remove -> {
                        // Set the credits to 30
                        SharedPrefUtil.writeCredits(context, 30)
                    }
                    R.id.menu_crossword_popup_puzzle -> {
                        // Fill the whole crossword
                        requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                            .solveCrossword()
                    }
                    R.id.menu_crossword_popup_clear_puzzle -> {
                        requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view)
                            .reset()
                    }
                }
                return true
            }
        })

        popup.show()
    }

    /**
     * Runs after every grid edit: it clears any reveal-wrong marker and warns when every square is
     * filled but the puzzle is not completed.
     */
    override fun onCrosswordChanged(view: CrosswordView) {

        view.markerDisplayMode = 0

        val state = view.state!!
        // Filled squares are solved plus cheated plus wrong. Example: 40 squares with 35 solved, 2
        // cheated and 3 wrong gives 40 >= 40, so the toast reports 3 wrong.
        val allSquaresSolved = state.squaresSolved + state.squaresCheated + state.squaresWrong >= state.squareCount
        if (!state.isCompleted && allSquaresSolved){
            Toast.makeText(view.context, getString(R.string.not_correct, state.squaresWrong), Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Updates the keyboard limit, hint text and direction label for the newly selected word; a
     * null word leaves them unchanged.
     */
    override fun onSelectionChanged(
        view: CrosswordView,
        word: Crossword.Word?,
        position: Int
    ) {

        // An easy word limits the keyboard to its solution letters; for other words an empty list
        // is passed, so the limit follows the current selection.
        word?.let {
            val easyWordLetters : List<Char>
            if(view.easyWords.contains(it.solution)){
                easyWordLetters = it.solution
            }else{
                easyWordLetters = listOf()
            }
            requireView().findViewById<CustomKeyboard>(R.id.fragment_crossword_keyboard).removeOtherChars(easyWordLetters)

            requireView().findViewById<TextView>(R.id.fragment_crossword_hint).setText(it.hint)

            requireView().findViewById<TextView>(R.id.fragment_crossword_block).apply {
                // The label shows the word number with across or down; any other direction gives
                // empty text.
                val text = when (it.direction) {
                    Crossword.ACROSS -> getString(R.string.across, it.number)
                    Crossword.DOWN -> getString(R.string.down, it.number)
                    else -> ""
                }
                setText(text)
            }


        }
    }

    /**
     * Returns true when the action may go ahead: subscribers are never charged, a positive balance
     * loses one credit, and a balance of zero or less opens the shop, logs the action type and
     * returns false.
     */
    private fun checkAndDeductOneCredit(type: String) : Boolean {
        if (isSubscribed){
            return true
        }

        val credits = SharedPrefUtil.readCredits(context)

        if (credits > 0){
            SharedPrefUtil.deductOneCredit(context)
        }else{
            parentActivity().showShop()

            context?.sendAnalyticsOnNotEnoughCoins(type)

            return false
        }

        return true
    }

    /**
     * Stores the grid state with the updated play time in the per-language progress map under this
     * puzzle's id, then records the id in the updated-ids set. The grid state must not be null.
     */
    private fun saveGameState() {
        // Save this state to database
        val state = requireView().findViewById<CrosswordView>(R.id.fragment_crossword_view).state!!
        val dbFilename = LanguageMediator.getDatabaseFilename(context, DatabaseType.PROGRESS)
        val snapshots = Paper.book().read(
            dbFilename, HashMap<String, SavedSnapshot>()
        )
        val id = crosswordContainer.id
        // Check if this is already purchased
        val isPurchased = snapshots[id]?.isPurchased ?: false
        state.playTimeMillis =
            totalTimeSpent + (System.currentTimeMillis() - timeStarted)
        snapshots[id] = SavedSnapshot(
            state, isPurchased
        )
        Paper.book().write(dbFilename, snapshots)

        // Add it to the updated list
        val updateDbFilename = LanguageMediator.getDatabaseFilename(
            context,
            DatabaseType.UPDATED_CROSSWORD_IDS
        )
        // The updated-ids set lives in a Paper book named after the crossword type; adding an id
        // that is already there leaves the set unchanged.
        val updatedIds = Paper.book(crosswordContainer.type.name).read(
            updateDbFilename, emptySet<String>()
        ) + id
        Paper.book(crosswordContainer.type.name).write(updateDbFilename, updatedIds)
    }

    /**
     * Hides the on-screen keyboard for a solved puzzle and shows it otherwise; it runs at setup
     * and when the solved dialog is dismissed.
     */
    private fun setCompletedCrosswordVisibility() {
        val keyboard : CustomKeyboard = requireView().findViewById<CustomKeyboard>(R.id.fragment_crossword_keyboard)
        if (isCompletedAlready) {
            keyboard.setVisibility(View.GONE)
        } else {
            keyboard.setVisibility(View.VISIBLE)
        }
    }

    private fun showCrosswordSolvedDialog() {
        val dialogView: View =
            layoutInflater.inflate(R.layout.dialog_crossword_solved, null)
        // Example: 125400 ms of total play gives 125 seconds, shown as 2 minutes and 5 seconds.
        val totalSeconds = ((totalTimeSpent + (System.currentTimeMillis() - timeStarted)) / 1000).toInt()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds - minutes * 60
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
        builder.setView(dialogView)
        dialogView.findViewById<TextView>(
            R.id.dialog_crossword_time
        ).text = getString(R.string.you_solved, minutes, seconds)
        builder.setPositiveButton(
            android.R.string.ok
        ) { dialog, _ -> dialog.dismiss() }
        // The keyboard is hidden and the review request starts only after the solved dialog
        // closes, however it was dismissed.
        builder.setOnDismissListener { setCompletedCrosswordVisibility()
                                                showRatingDialog()
            }
        builder.show()

        //Send analytics
        context?.sendAnalyticsOnFinishCrossword(crosswordContainer.type.name, crosswordContainer.id)
    }

    /**
     * Requests review info and launches the review flow only when the request succeeds; any
     * exception while launching is ignored.
     */
    private fun showRatingDialog() {
        val reviewManager = ReviewManagerFactory.create(requireContext())
        val request = reviewManager.requestReviewFlow()
        request.addOnCompleteListener(object: OnCompleteListener<ReviewInfo>{
            override fun onComplete(request: Task<ReviewInfo>) {
                if (request.isSuccessful) {
                    try {
                        reviewManager.launchReviewFlow(requireActivity(), request.result)
                        //Send analytics
                        context?.sendAnalyticsFeedbackShown()
                    }
                    catch(e: Exception){}
                }
            }
        })
    }

    /**
     * Refreshes the credits label whenever the stored credit count changes; it is registered in
     * onResume and removed in onPause.
     */
    private val listener =
        OnSharedPreferenceChangeListener { _, key ->
            if (key == SharedPrefUtil.SHARED_PREF_CREDITS) {
                val credits = requireView().findViewById<TextView>(R.id.fragment_crossword_credits_text)
                credits?.setText(getString(R.string.credits, SharedPrefUtil.readCredits(context)))
            }
        }

    /**
     * The host must be a BillingBaseActivity; with any other activity the cast throws.
     */
    private fun parentActivity(): BillingBaseActivity {
        return activity as BillingBaseActivity
    }


    companion object {

        private const val EXTRA_CROSSWORD_CONTAINER : String = "extraCrosswordContainer"

        private const val EXTRA_CROSSWORD_STATE : String = "extraCrosswordState"

        private const val EXTRA_SAVED_CROSSWORD_STATE : String = "extraSavedCrosswordState"

        /**
         * Puts the puzzle and optional state into the arguments that onViewCreated reads; a null
         * state starts the puzzle fresh.
         */
        fun newInstance(crosswordContainer : CrosswordContainer,
            state: CrosswordState?
        ): CrosswordFragment {
            val bundle = Bundle().apply {
                putSerializable(EXTRA_CROSSWORD_CONTAINER, crosswordContainer)
                putSerializable(EXTRA_CROSSWORD_STATE, state)
            }

            return CrosswordFragment().apply{
                arguments = bundle
            }
        }

    }

}
