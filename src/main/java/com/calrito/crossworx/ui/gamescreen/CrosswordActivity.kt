/*
 * Hosts the crossword screen by putting a CrosswordFragment into the activity's container under
 * the tag "CROSSWORD". startActivity packs a crossword container and an optional saved state into
 * the intent, and onCreate reads them back as serializable extras to build the fragment. Hardware
 * key presses are passed to that fragment, and entry and exit use mirrored slide animations.
 */
package com.calrito.crossworx.ui.gamescreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.calrito.crossworx.R
import com.calrito.crossworx.data.CrosswordContainer
import com.calrito.crossworx.ui.main.BillingBaseActivity
import org.gallalia.ararat.core.CrosswordState

class CrosswordActivity: BillingBaseActivity() {

    companion object {
        private const val EXTRA_CROSSWORD_CONTAINER = "extraCrosswordContainer"
        private const val EXTRA_CROSSWORD_STATE = "extraCrosswordState"

        /**
         * Starts the CrosswordActivity
         * @param [activity] - The host activity
         * @param [crosswordContainer] - The crossword container
         * @param [crosswordState] - [CrosswordState]
         */
        fun startActivity(activity: Activity, crosswordContainer: CrosswordContainer, crosswordState: CrosswordState?) {
            val intent = Intent(activity, CrosswordActivity::class.java)
            intent.putExtra(EXTRA_CROSSWORD_CONTAINER, crosswordContainer)
            intent.putExtra(EXTRA_CROSSWORD_STATE, crosswordState)
            activity.startActivity(intent)
        }
    }

    /**
     * Every key goes to the fragment first. The result of the default handling is still returned,
     * so the fragment cannot consume a key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val fragment = supportFragmentManager.findFragmentByTag("CROSSWORD") as? CrosswordFragment
        fragment?.handleHardwareKeyEvent(event)
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        setContentView(R.layout.activity_crossword)

        // Get the intent extras
        val crosswordInfo = intent.getSerializableExtra(EXTRA_CROSSWORD_CONTAINER) as CrosswordContainer
        val crosswordState = intent.getSerializableExtra(EXTRA_CROSSWORD_STATE) as CrosswordState?

        // Replace our fragment
        if (supportFragmentManager.findFragmentByTag("CROSSWORD") == null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(
                R.id.activity_crossword_container,
                CrosswordFragment.newInstance(crosswordInfo, crosswordState),
                "CROSSWORD"
            )
            ft.commit()
        }
    }

    /**
     * The reverse slide runs after finish, so leaving mirrors the entry animation set in onCreate.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }
}
