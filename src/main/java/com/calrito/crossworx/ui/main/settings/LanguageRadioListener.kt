/*
 * Handles a pick in the language radio group: it finds the checked button, stores its tag as the
 * selected language, closes the picker and asks for a restart, which LanguageDialogDismissListener
 * carries out when that prompt is dismissed.
 */
package com.calrito.crossworx.ui.main.settings

import android.app.AlertDialog
import android.app.Dialog
import android.widget.RadioButton
import android.widget.RadioGroup
import com.calrito.crossworx.R
import com.calrito.crossworx.util.SharedPrefUtil

internal class LanguageRadioListener(
    val fragment: SettingsFragment,
    private val languageDialog: Dialog
) :
    RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        for (j in 0..<group.childCount) {
            // Every child must be a RadioButton with a String tag, as showLanguageDialog builds
            // them; picking the Deutsch button stores GERMAN_ISO.
            val rb = group.getChildAt(j) as RadioButton
            if (rb.id == checkedId) {
                SharedPrefUtil.setSelectedLanguage(
                    fragment.context,
                    rb.tag as String
                )
                languageDialog.dismiss()

                AlertDialog.Builder(fragment.activity)
                    .setMessage(R.string.restart_needed)
                    .setPositiveButton(android.R.string.ok, LanguageDialogDismissClickListener)
                    .setOnDismissListener(LanguageDialogDismissListener(this)).show()
            }
        }
    }
}
