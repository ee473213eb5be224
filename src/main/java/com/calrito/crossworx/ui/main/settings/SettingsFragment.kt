/*
 * Builds the settings screen from the preferences XML and wires each preference to its handler:
 * version info, license list, language picker, support mail and the leaderboard switch. Each
 * preference is looked up by key and skipped when absent. Language picks go through a custom radio
 * dialog whose LanguageRadioListener stores the choice and triggers a restart. The leaderboard
 * switch hands server syncing to LeaderboardChangeListener and is shown only when a session id is
 * stored.
 */
package com.calrito.crossworx.ui.main.settings

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.calrito.crossworx.BuildConfig
import com.calrito.crossworx.R
import com.calrito.crossworx.util.ENGLISH_ISO
import com.calrito.crossworx.util.GERMAN_ISO
import com.calrito.crossworx.util.LanguageMediator
import com.calrito.crossworx.util.SharedPrefUtil
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.snackbar.Snackbar

class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Builds one RadioButton per (label, tag) pair, checks the one whose tag equals the current
     * language and shows the dialog; with GERMAN_ISO selected, only the Deutsch button starts
     * checked.
     */
    private fun showLanguageDialog(languages: List<Pair<String, String>>) {
        Dialog(requireContext()).apply {
            setContentView(R.layout.dialog_language)
            val radioGroup = findViewById<RadioGroup>(R.id.dialog_language_radio_group)

            for (i in languages.indices) {
                val label = languages[i].first
                val tag = languages[i].second
                val radioButton = RadioButton(requireContext())
                radioButton.text = label
                radioButton.tag = tag

                val locale = LanguageMediator.getCurrentSelectedLanguage(this@SettingsFragment.context)
                radioButton.isChecked = locale == tag
                radioGroup.addView(radioButton)
            }

            // The listener is attached after the buttons are checked, so the initial state does
            // not count as a pick; this here is the Dialog, which the listener closes after a
            // pick.
            radioGroup.setOnCheckedChangeListener(LanguageRadioListener(this@SettingsFragment, this))
            show()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        val versionPreference = findPreference<Preference?>("pref_app_version")
        if (versionPreference != null) {
            versionPreference.setSummary("v${BuildConfig.VERSION_NAME}")
            versionPreference.setOnPreferenceClickListener(Preference.OnPreferenceClickListener { _: Preference? ->
                val message = getString(R.string.app_name) + " v${BuildConfig.VERSION_NAME} - build ${BuildConfig.VERSION_CODE} "
                // requireView would throw once the view is gone, so the snackbar is skipped then.
                if (view != null) {
                    Snackbar.make(requireView(), message, Snackbar.LENGTH_SHORT).show()
                }
                true
            })
        }

        val licensesPreference = findPreference<Preference?>("pref_show_licenses")
        if (licensesPreference != null) {
            licensesPreference.setOnPreferenceClickListener(Preference.OnPreferenceClickListener { _: Preference? ->
                startActivity(Intent(context, OssLicensesMenuActivity::class.java))
                true
            })
        }

        val languagePreference = findPreference<Preference?>("pref_language")
        if (languagePreference != null) {
            val locale = LanguageMediator.getCurrentSelectedLanguage(context)
            // Anything other than GERMAN_ISO shows as English, so an unknown locale gets "
            // English" appended to the XML summary.
            val summarySuffix = if (locale == GERMAN_ISO) " Deutsch" else " English"
            languagePreference.setSummary(languagePreference.getSummary().toString() + summarySuffix)

            languagePreference.setOnPreferenceClickListener(Preference.OnPreferenceClickListener { _: Preference? ->
                val languages = listOf(
                    Pair("English", ENGLISH_ISO),
                    Pair("Deutsch", GERMAN_ISO)
                )
                showLanguageDialog(languages)
                true
            })
            // Called when the preference's own stored value changes; picks in the radio dialog
            // write the language directly and do not go through it.
            languagePreference.setOnPreferenceChangeListener(LanguageChangeListener(this@SettingsFragment))
        }

        val supportPreference = findPreference<Preference?>("pref_contact")
        if (supportPreference != null) {
            supportPreference.setOnPreferenceClickListener(Preference.OnPreferenceClickListener { _: Preference? ->
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.setData(Uri.parse("mailto:"))
                val recipients: Array<String?> = arrayOf("support@mail.example")

                intent.putExtra(Intent.EXTRA_EMAIL, recipients)
                intent.putExtra(Intent.EXTRA_SUBJECT, "Support & Feedback Serious Crosswords")
                // The body reads like "My app version is <name>b<code> on
                // <brand>-<device>-API<sdk>."
                val body = "My app version is ${BuildConfig.VERSION_NAME}b${BuildConfig.VERSION_CODE} on " +
                        Build.BRAND + "-" + Build.DEVICE + "-API" + Build.VERSION.SDK_INT + "."
                intent.putExtra(Intent.EXTRA_TEXT, body)
                // When no mail app is installed, startActivity throws, and the catch turns that
                // into a toast instead of a crash.
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.no_mail_app, Toast.LENGTH_SHORT).show()
                }

                true
            })
        }

        val showMeOnLeaderboard = findPreference<SwitchPreference?>("show_me_on_leaderboard")

        if (showMeOnLeaderboard != null) {
            // Without a stored session id the switch is hidden, since LeaderboardChangeListener
            // sends that id with each request.
            if (SharedPrefUtil.getSessionId(context) == null) {
                showMeOnLeaderboard.setVisible(false)
            } else {
                showMeOnLeaderboard.setVisible(true)
                // Starts from the locally stored flag, which LeaderboardChangeListener updates
                // only after the server accepts a change.
                showMeOnLeaderboard.setChecked(SharedPrefUtil.getLeaderboardActive(getContext()))

                showMeOnLeaderboard.setOnPreferenceChangeListener(LeaderboardChangeListener(showMeOnLeaderboard, this))
            }
        }
    }
}
