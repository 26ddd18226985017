/*
 * Replaces a user's Facebook link with the given token by unlinking, relinking, then reporting the
 * link result on the main thread.
 */
package co.oblatia.android.viewmodel

import androidx.lifecycle.MutableLiveData
import co.oblatia.android.network.IRNetworkResult
import com.facebook.AccessToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AccountFragViewModel.relinkWithFacebook(
    userId: String, accessToken: AccessToken,
    facebookLinkLiveData: MutableLiveData<String>
) {
    val unlinkResponse = repository.unLinkWithFacebookAccount(userId)
    // A failed unlink ends here, without linking and without updating facebookLinkLiveData.
    if (unlinkResponse !is IRNetworkResult.Success) {
        return
    }
    val response = repository.linkWithFacebookAccount(userId, accessToken.token)
    withContext(Dispatchers.Main){
        updateFacebookLinkState(facebookLinkLiveData, userId, this@relinkWithFacebook, response)
    }
}
