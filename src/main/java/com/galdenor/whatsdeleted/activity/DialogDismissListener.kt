/*
 * Click listener that dismisses the AlertDialog it was built with, whatever view was clicked.
 */
package com.galdenor.whatsdeleted.activity

import android.app.AlertDialog
import android.view.View

internal class DialogDismissListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
