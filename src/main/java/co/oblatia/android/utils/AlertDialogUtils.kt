package co.oblatia.android.utils

import android.app.AlertDialog
import android.content.Context

class AlertDialogUtils {

    /**
     * alertCb gets true for the positive button and false for the negative one; dismissing a
     * cancelable dialog calls nothing.
     */
    fun showSimpleAlertDialog(
        context: Context,
        title: String?,
        message: String,
        isCancelable: Boolean,
        negativeBtnText: String,
        positiveBtnText: String,
        alertCb: (Boolean) -> Unit
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(isCancelable)
            .setNegativeButton(negativeBtnText) { dialog, _ ->
                dialog.dismiss()
                alertCb(false)
            }
            .setPositiveButton(positiveBtnText) { dialog, _ ->
                dialog.dismiss()
                alertCb(true)
            }
            .show()
    }
}
