/*
 * Saves a newly picked language, reports the change to analytics and shows a restart prompt;
 * closing that prompt in any way hands off to RestartAppOnDismissListener, which restarts
 * MainActivity.
 */
package com.calrito.crossworx.ui.main.settings

import android.app.AlertDialog
import androidx.preference.Preference
import com.calrito.crossworx.R
import com.calrito.crossworx.util.SharedPrefUtil
import com.calrito.crossworx.util.sendAnalyticsOnLanguageChanged

internal class LanguageChangeListener(
    val fragment: SettingsFragment,
) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(pref: Preference, newValue: Any) : Boolean {
        SharedPrefUtil.setSelectedLanguage(fragment.context, newValue.toString())

        fragment.context?.sendAnalyticsOnLanguageChanged()

        AlertDialog.Builder(fragment.activity)
            .setMessage(R.string.restart_needed)
            .setPositiveButton(android.R.string.ok, PreferenceDismissClickListener)
            .setOnDismissListener(RestartAppOnDismissListener(this))
            .show()

        // Returning true lets the preference keep the new value.
        return true
    }
}
