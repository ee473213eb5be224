/*
 * Keeps the game's saved user state in the app's default SharedPreferences: a credit balance,
 * onboarding and prompt flags, a session ID, player profile strings, a selected language and
 * per-range download timestamps. Every method looks up the same default preferences for the given
 * context, so a later read sees a value written by an earlier call. Writes go through apply(),
 * which updates the in-memory values at once and saves to disk in the background. The credit
 * changers all read the balance, adjust it and write it back through readCredits and writeCredits,
 * and listeners registered here are told of each changed key.
 */
package com.calrito.crossworx.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.calrito.crossworx.data.CrosswordType

public class SharedPrefUtil {
    companion object {
        /**
         * Being public, these keys can be compared with the key a registered listener receives;
         * every credit change here reports "credits".
         */
        const val SHARED_PREF_CREDITS = "credits"
        const val SHARED_PREF_PLAYER_NAME = "playerName"
        const val SHARED_PREF_PLAYER_IMAGE = "playerImage"

        private const val SHARED_PREF_APP_START_COUNT = "appStartCount"
        private const val SHARED_PREF_MAIN_ONBOARDING = "showMainOnboarding"
        private const val SHARED_PREF_CROSSWORD_ONBOARDING = "showCrosswordOnboarding"
        private const val SHARED_PREF_SESSION_ID = "sessionId"
        private const val SHARED_PREF_ASK_PLAY_GAMES = "playGames"
        private const val SHARED_PREF_LEADERBOARD_ACTIVE = "leaderboardActive"
        private const val SHARED_PREF_SELECTED_LANGUAGE = "selectedLanguage"
        private const val SHARED_PREF_PROMOTION_ACTIVE = "promotionActive"
        private const val SHARED_PREF_NEW_USER_INSTALL = "isNewUserInstall"

        /**
         * Overwrites the balance outright, and every other credit method ends here, so a listener
         * on "credits" fires once per change.
         */
        fun writeCredits(context: Context?, credits: Long) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            prefs.edit().putLong(SHARED_PREF_CREDITS, credits).apply()
        }

        /**
         * A device that has never stored a balance starts with 25 credits; that default is
         * returned but not saved until one of the changers writes.
         */
        fun readCredits(context: Context?): Long {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            return prefs.getLong(SHARED_PREF_CREDITS, 25L)
        }

        /**
         * Starting from the default, the first call stores and returns 24.
         */
        fun deductOneCredit(context: Context?): Long {
            var credits = readCredits(context)

            credits -= 1L

            writeCredits(context, credits)

            return credits
        }

        /**
         * price is widened from Int to Long in the subtraction; for example, a balance of 25 with
         * price 10 stores and returns 15.
         */
        fun deductCredits(context: Context?, price: Int): Long {
            var credits = readCredits(context)

            credits -= price

            writeCredits(context, credits)

            return credits
        }

        /**
         * Returns the new balance; for example, 15 plus 40 stores and returns 55.
         */
        fun addCredits(context: Context?, newCreditsToAdd: Long): Long {
            var credits = readCredits(context)

            credits += newCreditsToAdd

            writeCredits(context, credits)

            return credits
        }

        /**
         * The listener fires for any key in the default preferences, not only the ones named here,
         * so it has to filter on the key argument. SharedPreferences holds listeners weakly, so
         * the caller must keep its own reference or callbacks can stop arriving.
         */
        fun registerListener(context: Context?, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            prefs.registerOnSharedPreferenceChangeListener(listener)
        }

        /**
         * Must receive the same listener instance that was registered.
         */
        fun unregisterListener(context: Context?, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }

        /**
         * True until askForPlayGames stores false.
         */
        fun shouldAskForPlayGames(context: Context?): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            return prefs.getBoolean(SHARED_PREF_ASK_PLAY_GAMES, true)
        }

        fun askForPlayGames(context: Context?, shouldAsk: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            prefs.edit().putBoolean(SHARED_PREF_ASK_PLAY_GAMES, shouldAsk).apply()
        }

        /**
         * Returns 0 before incAppStartCount has ever run.
         */
        fun appStartCount(context: Context?): Long {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            return prefs.getLong(SHARED_PREF_APP_START_COUNT, 0L)
        }

        /**
         * Reads and then writes the count in two steps; the first call stores 1.
         */
        fun incAppStartCount(context: Context?) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            var startCount = prefs.getLong(SHARED_PREF_APP_START_COUNT, 0L)

            startCount++

            prefs.edit()
                 .putLong(SHARED_PREF_APP_START_COUNT, startCount)
                 .apply()
        }

        /**
         * True until dismissMainOnboarding runs; nothing here sets it back to true.
         */
        fun showMainOnboarding(context: Context?): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            return prefs.getBoolean(SHARED_PREF_MAIN_ONBOARDING, true)
        }

        /**
         * With a null context nothing is stored, so the onboarding stays enabled.
         */
        fun dismissMainOnboarding(context: Context?) {
            if (context != null) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)

                prefs.edit().putBoolean(SHARED_PREF_MAIN_ONBOARDING, false).apply()
            }
        }

        /**
         * Uses the same pattern as the main onboarding but under its own key, so each onboarding
         * is dismissed separately.
         */
        fun showCrosswordOnboarding(context: Context?): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            return prefs.getBoolean(SHARED_PREF_CROSSWORD_ONBOARDING, true)
        }

        fun dismissCrosswordOnboarding(context: Context?) {
            if (context != null) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)

                prefs.edit().putBoolean(SHARED_PREF_CROSSWORD_ONBOARDING, false).apply()
            }
        }

        /**
         * Returns null when no session has been set or after deleteSessionId.
         */
        fun getSessionId(context: Context?): String? {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            return prefs.getString(SHARED_PREF_SESSION_ID, null)
        }

        fun setSessionId(context: Context?, sessionId: String) {
            if (null != context) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)

                prefs.edit().putString(SHARED_PREF_SESSION_ID, sessionId).apply()
            }
        }

        /**
         * Removes the key instead of storing an empty value, so getSessionId returns null again.
         */
        fun deleteSessionId(context: Context?) {
            if (null != context) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)

                prefs.edit().remove(SHARED_PREF_SESSION_ID).apply()
            }
        }

        /**
         * Stores the name and image under the public keys. Passing null to putString removes that
         * key, so the getters then return null.
         */
        fun setPlayerData(context: Context?, playerName: String?, playerImage: String?, playerPoints: String?) {
            if (null != context) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context).edit()

                preferences.putString(SHARED_PREF_PLAYER_NAME, playerName).apply()
                preferences.putString(SHARED_PREF_PLAYER_IMAGE, playerImage).apply()
            }
        }

        /**
         * Returns null for a null context or when no name is stored.
         */
        fun getPlayerName(context: Context?) = if (null != context) PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREF_PLAYER_NAME, null) else null

        fun getPlayerImage(context: Context?) = if (null != context) PreferenceManager.getDefaultSharedPreferences(context).getString(SHARED_PREF_PLAYER_IMAGE, null) else null

        fun setLeaderboardActive(context: Context?, active: Boolean) {
            if (null != context) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context).edit()

                preferences.putBoolean(SHARED_PREF_LEADERBOARD_ACTIVE, active).apply()
            }

        }

        /**
         * Leaderboards count as active until setLeaderboardActive stores false.
         */
        fun getLeaderboardActive(context: Context?): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            return prefs.getBoolean(SHARED_PREF_LEADERBOARD_ACTIVE, true)
        }

        /**
         * Returns true when the last successful load for this type, language and range is older
         * than cacheMinutes.
         */
        fun shouldLoadFromServer(context: Context, cacheMinutes: Int, type: CrosswordType, from: String, to: String): Boolean {
            // The key includes the currently selected language, so after a language switch every
            // range looks unloaded until it is fetched in the new language.
            val key = generateKey(type, LanguageMediator.getCurrentSelectedLanguage(context), from, to)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The value is 0 when this range has never been recorded, which makes the check below
            // true.
            val lastLoaded = prefs.getLong(key, 0L)
            // Computed as a Long, so 30 minutes gives 1,800,000 ms without Int overflow.
            val cacheWindowMillis = cacheMinutes * 60000L

            // The comparison is strict: exactly at the end of the window it still returns false.
            return lastLoaded + cacheWindowMillis < System.currentTimeMillis()
        }

        /**
         * Stamps the current time for a range, starting the window that shouldLoadFromServer
         * checks. The key must be built from the same type, from and to, and from the current
         * language, or the two will not match.
         */
        public fun setSuccessfulLoadTimestamp(context: Context, type: CrosswordType, from: String, to: String) {
            val key = generateKey(type, LanguageMediator.getCurrentSelectedLanguage(context), from, to)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)

            prefs.edit().putLong(key, System.currentTimeMillis()).apply()
        }

        /**
         * Example: type QUICK, language "en", from "a", to "b" gives "QUICK*en*a*b". A "*" inside
         * from or to can make two different ranges produce the same key.
         */
        private fun generateKey(type: CrosswordType, language: String, from: String, to: String) =
            "${type.name}*${language}*${from}*${to}"

        /**
         * Returns null for a null context or when no language has been chosen.
         */
        fun getSelectedLanguage(context: Context?) = if (null != context) PreferenceManager.getDefaultSharedPreferences(context)?.getString(SHARED_PREF_SELECTED_LANGUAGE, null) else null

        fun setSelectedLanguage(context: Context?, isoCode: String) {
            if (null != context) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SHARED_PREF_SELECTED_LANGUAGE, isoCode).apply()
            }
        }

        fun setPromotionActive(context: Context?, active: Boolean) {
            if (null != context) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(SHARED_PREF_PROMOTION_ACTIVE, active).apply()
            }
        }

        /**
         * Defaults to false.
         */
        fun getPromotionActive(context: Context?) = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_PREF_PROMOTION_ACTIVE, false)

        /**
         * Only ever stores true; no method here clears the flag.
         */
        fun setNewUserInstall(context: Context?) {
            if (null != context) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(SHARED_PREF_NEW_USER_INSTALL, true).apply()
            }
        }

        /**
         * False until setNewUserInstall has run.
         */
        fun isNewUserInstall(context: Context?) = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SHARED_PREF_NEW_USER_INSTALL, false)
    }
}
