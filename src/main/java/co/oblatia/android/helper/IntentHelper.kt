package co.oblatia.android.helper

import android.content.Context
import android.content.Intent
import co.oblatia.android.R
import co.oblatia.android.utils.AppUtils

object IntentHelper {

    fun openLink(url: String, context: Context) {
        AppUtils.launchActionUrl(context, url)
    }

    /**
     * Shares the app's invite text through a chooser, so the user picks the target app each time.
     */
    fun shareMessageOnExternalApps(context: Context) {
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, context.resources.getString(R.string.share_oblatia_app_text))
        }
        context.startActivity(
            Intent.createChooser(shareIntent, "Share via").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
