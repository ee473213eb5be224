/*
 * Once the restart prompt closes, sets up RestCall again with the application and then restarts
 * MainActivity through the fragment held by the given LanguageRadioListener.
 */
package com.calrito.crossworx.ui.main.settings

import android.content.DialogInterface
import com.calrito.crossworx.net.RestCall
import com.calrito.crossworx.ui.main.MainActivity

internal class LanguageDialogDismissListener(
    val listener: LanguageRadioListener,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface?) {
        RestCall.init(listener.fragment.requireActivity().application)
        MainActivity.restart(listener.fragment.requireContext())
    }
}
