/*
 * Derives per-language settings from the selected language, which is the saved choice from
 * SharedPrefUtil if there is one, or else the device's default language. German selects German
 * database file names, API host and first publication date, and turns off cryptic crosswords; any
 * other code gets the default values. setLocale changes both the default Locale and the activity's
 * resource configuration.
 */
package com.calrito.crossworx.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

import java.util.Locale

const val ENGLISH_ISO = "en"
const val GERMAN_ISO = "de"

class LanguageMediator {

    companion object {

        fun getCurrentSelectedLanguage(context: Context?): String {
            // Falls back to the device language only when no language has been saved.
            return SharedPrefUtil.getSelectedLanguage(context) ?: run {
                getLanguageCode()
            }
        }

        fun getDatabaseFilename(context: Context?, databaseType: DatabaseType): String {
            val baseFilename = when(databaseType) {
                DatabaseType.CROSSWORDS -> "crosswords"
                DatabaseType.PROGRESS -> "snapshots"
                DatabaseType.UPDATED_CROSSWORD_IDS -> "updated_ids"
                DatabaseType.STATS -> "stats"
            }

            val language = getCurrentSelectedLanguage(context)

            // Only German adds a suffix. With de selected, DatabaseType.PROGRESS gives
            // snapshots_de, while any other language gives plain snapshots.
            return baseFilename + if (language == GERMAN_ISO) "_de" else ""
        }

        fun getApiUrl(context: Context?): String {
            val language = getCurrentSelectedLanguage(context)

            return if (language == GERMAN_ISO) {
                "https://de.wordgrid.example"
            } else {
                "https://wordgrid.example"
            }
        }

        /**
         * Cryptic crosswords are offered for every language except German.
         */
        fun hasCryptic(context: Context?): Boolean {
            val language = getCurrentSelectedLanguage(context)
            return language != GERMAN_ISO
        }

        fun getFirstPublishedDate(context: Context?): String {
            val language = getCurrentSelectedLanguage(context)

            return if (language == GERMAN_ISO) {
                "2021-04-01"
            } else {
                "2020-05-01"
            }
        }

        private fun getLanguageCode(): String {
            val defaultLocale: Locale = Locale.getDefault()
            // Lowercasing with Locale.ROOT keeps the code stable whatever the default locale is.
            return defaultLocale.language.lowercase(Locale.ROOT)
        }

        fun setLocale(activity: Activity, languageCode: String) {
            val myLocale = Locale(languageCode)
            // Changing the default Locale also changes what getLanguageCode returns on later
            // calls.
            Locale.setDefault(myLocale)
            val res: Resources = activity.getResources()
            val config: Configuration = res.getConfiguration()
            config.setLocale(myLocale)
            res.updateConfiguration(config, res.getDisplayMetrics())
        }
    }
}
