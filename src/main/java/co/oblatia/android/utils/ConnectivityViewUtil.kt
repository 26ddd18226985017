package co.oblatia.android.utils

import android.view.View
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.helper.SessionManagerHelper

object ConnectivityViewUtil {

    /**
     * Shows the offline overlay (noNetworkLayout) under view while the app's network state is
     * down and hides it otherwise; the overlay takes taps only while shown.
     */
    fun showOrHideNetworkViews(fragment: Fragment, view: View) {
        val isConnected = SessionManagerHelper.getInstance().networkLiveData.value == true
        view.findViewById<View>(R.id.noNetworkLayout)?.apply {
            visibility = if (isConnected) View.GONE else View.VISIBLE
            isClickable = !isConnected
        }
    }
}
