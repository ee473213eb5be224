/*
 * Button handler that only dismisses its dialog, which lets that dialog's dismiss listener run.
 */
package com.calrito.crossworx.ui.main.settings

import android.content.DialogInterface

internal object LanguageDialogDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}
