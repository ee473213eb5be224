/*
 * Runs the main screen: a header with the player's name, image, rank and credits or subscription
 * status, a toolbar menu, and a bottom bar that swaps in a crossword list fragment for each
 * category. The header is drawn in onResume and kept current by a shared-preference listener that
 * is registered in onStart and removed in onStop. onStop also cancels any running onboarding and
 * starts a background data sync. The sync uses the stored session id, or first fetches a server
 * auth code when there is no session id.
 */
package com.calrito.crossworx.ui.main

import android.animation.LayoutTransition
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.calrito.crossworx.R
import com.calrito.crossworx.data.CrosswordType
import com.calrito.crossworx.data.server.PlayerDetails
import com.calrito.crossworx.net.DataSyncHelper
import com.calrito.crossworx.playgames.GamesCallback
import com.calrito.crossworx.playgames.PlayGamesBaseActivity
import com.calrito.crossworx.ui.leaderboard.LeaderboardActivity
import com.calrito.crossworx.ui.main.list.CrosswordListFragment
import com.calrito.crossworx.ui.main.settings.SettingsActivity
import com.calrito.crossworx.util.DatabaseType
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.util.sendAnalyticsOnAchievementsShown
import com.calrito.crossworx.util.setup
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.mikhaellopez.circularimageview.CircularImageView
import io.paperdb.Paper
import kotlin.math.abs

class MainActivity : PlayGamesBaseActivity() {

    /**
     * Created on first use, which in this class is the sync started from onStop.
     */
    private val dataSyncHelper: DataSyncHelper by lazy {
        DataSyncHelper.getInstance(this)
    }

    /**
     * Kept in a field so the same instance can be passed to both registerListener and
     * unregisterListener. Name or image changes redraw the whole profile, while credit changes
     * only rewrite the credits label.
     */
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            SharedPrefUtil.SHARED_PREF_PLAYER_IMAGE, SharedPrefUtil.SHARED_PREF_PLAYER_NAME -> {
                updatePlayerProfile()
            }
            SharedPrefUtil.SHARED_PREF_CREDITS -> {
                // The view is looked up as nullable, so a missing view means the update is skipped
                // instead of throwing.
                findViewById<TextView?>(R.id.activity_main_credits_text)?.run {
                    text = getString(R.string.credits, SharedPrefUtil.readCredits(this@MainActivity))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Applied before super.onCreate and setContentView so that every inflated view picks up
        // this theme.
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // The count is read before it is incremented below, so a value of 0 identifies the very
        // first start.
        if (SharedPrefUtil.appStartCount(this) == 0L) {
            SharedPrefUtil.setNewUserInstall(this)
        }

        SharedPrefUtil.incAppStartCount(this)

        updatePlayerProfile()

        val toolbar = findViewById<Toolbar>(R.id.activity_main_tab_toolbar)

        toolbar.title = getString(R.string.app_name)
        toolbar.inflateMenu(R.menu.menu_main_fragment)
        toolbar.setOnMenuItemClickListener { menuItem: MenuItem ->
            when (menuItem.itemId) {
                R.id.menu_main_fragment_settings -> {
                    startActivity(Intent(toolbar.context, SettingsActivity::class.java))
                }
                R.id.menu_main_fragment_credits -> {
                    showShop()
                }
                R.id.menu_main_fragment_achievements -> {
                    showAchievements()
                }
                R.id.menu_main_fragment_google_games -> {
                    Snackbar.make(toolbar.rootView, R.string.signing_in, Snackbar.LENGTH_LONG).show()
                    manualSignIn()
                }
            }
            // Every menu click, including an unknown id, is reported as handled.
            true
        }

        // Only checked once in onCreate, so the shop item's visibility is not refreshed on resume.
        toolbar.menu.findItem(R.id.menu_main_fragment_credits).isVisible = !isSubscribed()

        findViewById<RelativeLayout>(R.id.activity_main_player_rank_and_name_container).apply {
            // Animates the container's size changes when the rank views switch between GONE and
            // VISIBLE.
            layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        }

        findViewById<BottomNavigationView>(R.id.activity_main_bottom_bar)
            .setOnNavigationItemSelectedListener {

                // Any id other than the three categories falls back to QUICK, the same as the
                // default tab.
                val category = when (it.itemId) {
                    R.id.category_classic -> CrosswordType.CLASSIC
                    R.id.category_cryptic -> CrosswordType.CRYPTIC
                    R.id.category_quick -> CrosswordType.QUICK
                    else -> CrosswordType.QUICK
                }

                // Each selection builds a new list fragment and replaces the old one without
                // adding to the back stack.
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.activity_main_list_fragment_container,
                        CrosswordListFragment.newInstance(category)
                    )
                    .commit()

                true
            }

        // Setting the selected id fires the selection listener attached above, which creates the
        // first fragment. The tab comes from saved state, or is the quick tab on a fresh start.
        findViewById<BottomNavigationView>(R.id.activity_main_bottom_bar)
            .selectedItemId = savedInstanceState?.getInt(
                STATE_EXTRA_SELECTED_TAB) ?: R.id.category_quick

        // With a reselect listener set, tapping the tab that is already selected goes here instead
        // of to the selection listener, so the list is not rebuilt.
        findViewById<BottomNavigationView>(R.id.activity_main_bottom_bar)
            .setOnNavigationItemReselectedListener {}
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Read back in onCreate to restore the same tab after the activity is recreated.
        outState.putInt(STATE_EXTRA_SELECTED_TAB,
            findViewById<BottomNavigationView>(R.id.activity_main_bottom_bar).selectedItemId)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()

        // Subscribers see a star icon and an info dialog, while other users see their credit count
        // and a tap that opens the shop.
        @Suppress("SetTextI18n")
        if (isSubscribed()) {
            findViewById<TextView>(R.id.activity_main_credits_text).run {
                text = getString(R.string.subscribed)
            }
            findViewById<ImageView>(R.id.activity_main_credits_icon).run {
                setImageResource(R.drawable.ic_baseline_star_16)
            }
            findViewById<LinearLayout>(R.id.activity_main_credits_container).run {
                setOnClickListener {
                    AlertDialog.Builder(this@MainActivity)
                        .setMessage(R.string.active_subscription)
                        .setPositiveButton(android.R.string.ok) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()
                }
            }
        } else {
            findViewById<TextView>(R.id.activity_main_credits_text).run {
                text = getString(R.string.credits, SharedPrefUtil.readCredits(this@MainActivity))
            }
            findViewById<ImageView>(R.id.activity_main_credits_icon).run {
                setImageResource(R.drawable.ic_baseline_toll_16)
            }
            findViewById<LinearLayout>(R.id.activity_main_credits_container).run {
                setOnClickListener { showShop() }
            }
        }

        // Redrawn on every resume because the name, image or stored stats may have changed while
        // another screen was in front.
        updatePlayerProfile()
        loadStats()

    }

    override fun onStart() {
        super.onStart()

        // The onboarding flag stays set until the sequence finishes, so an onboarding cancelled in
        // onStop starts again on the next onStart.
        if (SharedPrefUtil.showMainOnboarding(this)) {
            onboarding = createOnboarding().apply { start() }
        }

        SharedPrefUtil.registerListener(this, listener)
    }

    override fun onStop() {
        super.onStop()

        SharedPrefUtil.unregisterListener(this, listener)

        onboarding?.cancel()
        onboarding = null

        // A blank or null session id means the sync must log in first with a server auth code. A
        // failure to get that code is ignored and no sync runs.
        val sessionId = SharedPrefUtil.getSessionId(this)

        if (sessionId.isNullOrBlank()) {
            getGoogleServerAuthToken(object : GamesCallback {
                override fun onSuccess(serverAuthCode: String) {
                    dataSyncHelper.performBackgroundSyncWithLogin(serverAuthCode)
                }
                override fun onFailure() {}
            })
        } else {
            dataSyncHelper.performBackgroundSync(sessionId)
        }
    }

    companion object {
        /**
         * Bundle key under which the selected bottom-bar item id is saved.
         */
        private const val STATE_EXTRA_SELECTED_TAB = "extraSelectedBottomTab"
        /**
         * Request code passed when launching the achievements screen.
         */
        private const val RC_ACHIEVEMENTS_UI = 9003
        /**
         * Lives in the companion object, so it is shared by every instance of the activity. It is
         * cleared in onStop.
         */
        private var onboarding: TapTargetSequence? = null
        /**
         * NEW_TASK together with CLEAR_TASK throws away the current task and starts a fresh
         * MainActivity. NEW_TASK also lets this be called from a non-activity context.
         */
        fun restart(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Only asks for the achievements intent when a signed-in account exists, and otherwise starts
     * manual sign-in. Analytics are sent just before the screen is launched.
     */
    fun showAchievements() {
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (account != null) {
            Games.getAchievementsClient(this, account)
                .achievementsIntent
                .addOnSuccessListener {
                    sendAnalyticsOnAchievementsShown()
                    startActivityForResult(it, RC_ACHIEVEMENTS_UI)
                }
                ?: manualSignIn()
        } else {
            manualSignIn()
        }
    }

    private fun loadStats() {

        // Reads the stats stored under the filename for the STATS database type, with null as the
        // default. When nothing is stored, the header views are left as they are.
        val stats: PlayerDetails? =
            Paper.book()
                .read(LanguageMediator.getDatabaseFilename(this@MainActivity, DatabaseType.STATS),
                    null)

        stats?.run {

            findViewById<TextView?>(R.id.activity_main_player_rank)?.run {
                visibility = View.VISIBLE
            }

            findViewById<TextView?>(R.id.activity_main_player_rank)?.run {
                // A rank of 0 is shown as unranked rather than as a number.
                text =
                    if (rank == 0) getString(R.string.unranked)
                    else getString(R.string.rank, rank)
            }

            findViewById<TextView?>(R.id.activity_main_player_rank_change)?.run {
                visibility = View.VISIBLE
            }

            findViewById<TextView?>(R.id.activity_main_player_rank_change)?.run {

                // A delta of 0 leaves the text empty. Otherwise only the magnitude is shown and
                // the arrow gives the direction, so a delta of -2 shows 2 with the up arrow.
                text =
                    if (rankDelta == 0) ""
                    else getString(R.string.rank_change, abs(rankDelta))

            }

            // A negative delta gets the up arrow, a positive delta the down arrow, and zero clears
            // all drawables.
            if (rankDelta < 0) {
                findViewById<TextView?>(R.id.activity_main_player_rank_change)?.run {
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_drop_up_24, 0, 0, 0)
                }
            } else if (rankDelta > 0) {
                findViewById<TextView?>(R.id.activity_main_player_rank_change)?.run {
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_drop_down_24, 0, 0, 0)
                }
            } else {
                findViewById<TextView?>(R.id.activity_main_player_rank_change)?.run {
                    setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        }
    }

    /**
     * Switches the header between a signed-in state and a signed-out state, once from the player
     * name and once from the player image. With no name, the rank views are hidden here and only
     * reappear when loadStats finds stored stats.
     */
    private fun updatePlayerProfile() {

        SharedPrefUtil.getPlayerName(this@MainActivity)?.let {

            findViewById<TextView?>(R.id.activity_main_player_name)?.run {
                text = it
            }

            // With a name present, tapping the profile opens the leaderboard, while without a name
            // the same tap starts manual sign-in.
            findViewById<LinearLayout>(R.id.activity_main_player_container).run {
                setOnClickListener {
                    LeaderboardActivity.startActivity(this@MainActivity)
                }
            }

        } ?: run {

            findViewById<TextView?>(R.id.activity_main_player_name)?.run {
                text = getString(R.string.google_play_games)
            }

            findViewById<TextView?>(R.id.activity_main_player_rank)?.run {
                visibility = View.GONE
            }

            findViewById<TextView?>(R.id.activity_main_player_rank_change)?.run {
                visibility = View.GONE
            }

            findViewById<LinearLayout>(R.id.activity_main_player_container).run {
                setOnClickListener {
                    manualSignIn()
                }
            }

        }

        // The player image and the sync-disabled icon are shown one at a time, and which one
        // depends only on whether an image value is stored.
        SharedPrefUtil.getPlayerImage(this@MainActivity)?.let {

            findViewById<ImageView>(R.id.activity_main_sync_disabled).run {
                visibility = View.GONE
            }

            findViewById<CircularImageView>(R.id.activity_main_player_image).run {
                visibility = View.VISIBLE
            }

            // DATA caching keeps the original downloaded bytes on disk, not the resized result.
            Glide.with(findViewById<CircularImageView>(R.id.activity_main_player_image))
                .load(it)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(findViewById<CircularImageView>(R.id.activity_main_player_image))

        } ?: run {

            findViewById<ImageView>(R.id.activity_main_sync_disabled).run {
                visibility = View.VISIBLE
            }

            findViewById<CircularImageView>(R.id.activity_main_player_image).run {
                visibility = View.GONE
            }

        }

    }

    /**
     * Highlights three targets in order: the credits label, the bottom bar and the achievements
     * menu item.
     */
    private fun createOnboarding(): TapTargetSequence {
        val onboarding = TapTargetSequence(this) 
        val targets: Array<TapTarget> = arrayOf(
                TapTarget.forView(findViewById<TextView>(R.id.activity_main_credits_text),
                        getString(R.string.onboarding_1_title), 
                        getString(R.string.onboarding_1_text)) 
                        .setup()
                        .cancelable(true)
                        .tintTarget(true)
                        .transparentTarget(false),
                TapTarget.forView(findViewById<BottomNavigationView>(R.id.activity_main_bottom_bar),
                        getString(R.string.onboarding_2_title), 
                        getString(R.string.onboarding_2_text)) 
                        .setup()
                        .cancelable(true)
                        .tintTarget(true)
                        .targetRadius(50)
                        .transparentTarget(true), 
                TapTarget.forToolbarMenuItem(findViewById<Toolbar>(R.id.activity_main_tab_toolbar), 
                        R.id.menu_main_fragment_achievements,  
                        getString(R.string.onboarding_3_title), 
                        getString(R.string.onboarding_3_text)) 
                        .setup()
                        .cancelable(true)
                        .tintTarget(true)
                        .transparentTarget(false) 
        )
        // continueOnCancel moves past a cancelled step, and a tap outside a target's outer circle
        // counts as a cancel. Only a finished sequence clears the onboarding flag and calls
        // fetchRemoteConfig.
        return onboarding.targets(*targets).listener(object : TapTargetSequence.Listener { 
            override fun onSequenceFinish() {
                SharedPrefUtil.dismissMainOnboarding(this@MainActivity)
                fetchRemoteConfig()
            }
            override fun onSequenceCanceled(lastTarget: TapTarget) {}
            override fun onSequenceStep(lastTarget: TapTarget, targetClicked: Boolean) {}
        }).considerOuterCircleCanceled(true).continueOnCancel(true)

    }

}
