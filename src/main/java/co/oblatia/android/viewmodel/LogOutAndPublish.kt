/*
 * Records a logout analytics event, then stores the given result in logoutRespone's value.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.network.IRNetworkResult

internal fun AccountFragViewModel.logOutAndPublish(it: IRNetworkResult) {
    AnalyticsUtils.logOutEvent(getApplication<Application>())
    logoutRespone.value = it
}
