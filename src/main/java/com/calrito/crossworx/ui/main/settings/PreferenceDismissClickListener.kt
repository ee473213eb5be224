/*
 * Button handler for the OK button of the restart prompt; it only dismisses the dialog.
 */
package com.calrito.crossworx.ui.main.settings

import android.content.DialogInterface

internal object PreferenceDismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}
