package co.oblatia.android.viewmodel

import androidx.lifecycle.MutableLiveData
import co.oblatia.android.network.IRNetworkResult

/**
 * Publishes a Facebook link result: the view model's linkFbAccountResponse gets it as it is, and
 * the Facebook id is published only after a successful link.
 */
fun updateFacebookLinkState(
    facebookLinkLiveData: MutableLiveData<String>,
    userId: String,
    viewModel: AccountFragViewModel,
    response: IRNetworkResult
) {
    viewModel.linkFbAccountResponse.value = response
    if (response is IRNetworkResult.Success) {
        facebookLinkLiveData.value = userId
    }
}
