/*
 * Restarts MainActivity whenever the restart prompt from LanguageChangeListener closes, whether by
 * OK, back or a touch outside.
 */
package com.calrito.crossworx.ui.main.settings

import android.content.DialogInterface
import com.calrito.crossworx.ui.main.MainActivity

internal class RestartAppOnDismissListener(
    private val listener: LanguageChangeListener,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        MainActivity.restart(listener.fragment.requireContext())
    }
}
