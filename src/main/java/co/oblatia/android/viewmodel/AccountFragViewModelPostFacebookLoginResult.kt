package co.oblatia.android.viewmodel

import androidx.lifecycle.MutableLiveData

import co.oblatia.android.network.IRNetworkResult

/**
 * Update the respective live data values into the live data
 */
internal fun AccountFragViewModel.postFacebookLoginResult(
    facebookIdLiveData: MutableLiveData<String?>,
    id: String?,
    response: IRNetworkResult?
) {
    // Direct value assignment requires the main thread; the id is set first, before the response.
    facebookIdLiveData.value = id
    linkFbAccountResponse.value = response
}
