package co.oblatia.android.utils

import android.app.AlertDialog
import android.content.Context

/**
 * Confirmation dialogs of the list screen, built on the given activity context.
 */
class DialogUtils(private val context: Context) {

    enum class LoginAlert(val type: Int) {
        ACTION_LOGIN(0),
        LIST_FOLLOW(1),
        LIST_UNFOLLOW(2),
    }

    private var listStartAlert: AlertDialog? = null

    /**
     * Asks before a list is played again from its first title; onActionCallback runs on OK.
     */
    fun showListStartAlert(onActionCallback: () -> Unit) {
        hideListStartAlert()
        listStartAlert = AlertDialog.Builder(context)
            .setMessage("Start this list again from the first title?")
            .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(android.R.string.ok) { _, _ -> onActionCallback() }
            .show()
    }

    fun hideListStartAlert() {
        listStartAlert?.dismiss()
        listStartAlert = null
    }

    /**
     * cb gets true when the removal is confirmed and false when it is cancelled.
     */
    fun askDownloadDeleteConfirmation(
        message: String = "Remove this list from your downloads?",
        title: String = "",
        positive: String = "Remove",
        negative: String = "Cancel",
        cb: (Boolean) -> Unit
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(negative) { dialog, _ ->
                dialog.dismiss()
                cb(false)
            }
            .setPositiveButton(positive) { dialog, _ ->
                dialog.dismiss()
                cb(true)
            }
            .show()
    }
}
