package co.oblatia.android.utils

import android.app.Activity
import android.content.Context
import co.oblatia.android.R
import co.oblatia.android.helper.SessionManagerHelper

object NetworkUtil {

    /**
     * True once the billing client has connected to Google Play.
     */
    fun isGooglePlayConnected(context: Context): Boolean {
        return SessionManagerHelper.getInstance().isBillingClientConnectionDone
    }

    fun showNoConnection(context: Context, activity: Activity) {
        if (activity.isFinishing) return
        AppUtils.getAlertDialog(activity, context.getString(R.string.no_internet_taost_message)).show()
    }
}
