/*
 * Groups the app's account, sign-in, purchase-validation, reading-progress, profile and social
 * requests behind suspend functions. Each function hands its arguments to a service object from
 * IRServiceProvider, wrapped in apiCall or apiCallForResponse from BaseRepository. The class
 * declares no fields, so the shown code needs no call order. Most functions pass their arguments
 * straight through. A few first build a string map as the request body, and the purchase check
 * picks one of two endpoints by product id.
 */
package co.oblatia.android.repository

import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.model.BookProgressRequestModel
import co.oblatia.android.model.ExperimentRequestModel
import co.oblatia.android.model.GoogleSignInReqModel
import co.oblatia.android.model.ListProgressRequestModel
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.utils.NetworkConstants
import com.android.billingclient.api.Purchase
import java.util.HashMap

class SessionAccountRepository : BaseRepository() {

    suspend fun createAccount(
        emailText: String,
        password: String,
        firstName: String,
        lastName: String
    ): IRNetworkResult = apiCall {
        IRServiceProvider.userAccountService.createAccount(
            emailText,
            password,
            firstName,
            lastName
        )
    }

    suspend fun createAccThroughFacebookAccount(
        emailText: String,
        firstName: String,
        lastName: String,
        facebookId: String,
        fbAccessToken: String,
        tokenExpiryTime: Long

    ): IRNetworkResult = apiCall {
        // The arguments go out in a different order from this function's parameters: email, then
        // expiry time, then Facebook id and token, with the names last. Any change to the
        // parameters must keep this order lined up with the service method.
        IRServiceProvider.userAccountService.createFaceBookLoginAccount(
            emailText,
            tokenExpiryTime,
            facebookId,
            fbAccessToken,
            firstName,
            lastName
        )
    }

    suspend fun linkWithFacebookAccount(
        facebookId: String,
        fbAccessToken: String
    ) = apiCall {
        IRServiceProvider.userAccountService.linkFBAccount(facebookId, fbAccessToken)
    }

    suspend fun unLinkWithFacebookAccount(
        facebookId: String
    ) = apiCall {
        IRServiceProvider.userAccountService.unlinkFBAccount(facebookId)
    }

    suspend fun login(
        email: String,
        password: String
    ): IRNetworkResult = apiCall {
        IRServiceProvider.userAccountService.login(email, password)
    }

    suspend fun getUser() = apiCall {
        IRServiceProvider.userAccountService.getUser()
    }

    suspend fun deleteUser() = apiCall {
        IRServiceProvider.userAccountService.deleteUser()
    }

    suspend fun signInWithGoogle(model: GoogleSignInReqModel) =
        apiCall { IRServiceProvider.userAccountService.signInWithGoogle(model) }


    suspend fun logout() = apiCall {
        IRServiceProvider.userAccountService.logout()
    }

    suspend fun resetPassword(email: String) = apiCall {
        IRServiceProvider.userAccountService.resetPassword(email)
    }

    suspend fun validatePurchasedSubscription(
        purchase: Purchase,
        purchaseToken: String,
        planId: String,
        subjectId: String,
        appsFlyerId: String
    ): IRNetworkResult {
        // One map is built for both validation endpoints. Three keys come from NetworkConstants
        // and the subject id uses a literal key, so any rename must be made in both places.
        val requestBody = HashMap<String, String>()
        requestBody[NetworkConstants.KEY_PURCHASE_TOKEN] = purchaseToken
        requestBody[NetworkConstants.PLAN_ID] = planId
        requestBody["subject_id"] = subjectId
        requestBody[NetworkConstants.KEY_APPS_FLYER_ID] = appsFlyerId

        // Subscription products and other purchases are validated by different endpoints
        return if (purchase.products.contains(IRBillingManager.SKU_MONTHLY_ID) || purchase.products.contains(
                IRBillingManager.SKU_YEARLY_ID
            ) || purchase.products.contains(
                IRBillingManager.SKU_YEARLY_ID_NEW
            ) || purchase.products.contains(
                IRBillingManager.SKU_MONTHLY_ID_NEW
            )
        ) {
            // Any single match among the four subscription SKUs is enough. For example, a purchase
            // whose products list holds only SKU_YEARLY_ID_NEW is sent to the subscription
            // endpoint.
            apiCall { IRServiceProvider.userAccountService.validatePurchasedSubscription(requestBody) }
        } else {
            // Purchases with no listed SKU, including one with an empty products list, are
            // validated as in-app products.
            apiCall { IRServiceProvider.userAccountService.validatePurchasedInAppProduct(requestBody) }
        }
    }

    suspend fun getSessionAndSubjectIdWithExperimentAPI() =
        apiCall { IRServiceProvider.userAccountService.getExperiments() }

    suspend fun updateUserBooksProgress(requestModel: BookProgressRequestModel) =
        apiCall { IRServiceProvider.userAccountService.updateUserBooksProgress(requestModel) }

    suspend fun updateUserListsProgress(requestModel: ListProgressRequestModel) =
        apiCall { IRServiceProvider.userAccountService.updateUserListsProgress(requestModel) }

    suspend fun updateExperimentVariant(planId: String, requestModel: ExperimentRequestModel) =
        apiCall { IRServiceProvider.userAccountService.updateExperimentVariant(planId, requestModel) }

    suspend fun updateUIDForUser(firebaseId: String): IRNetworkResult {
        // Unlike sendFcmToken, this builds its own one-entry body, so callers pass only the id.
        val requestBody = HashMap<String, String>()
        requestBody[NetworkConstants.KEY_FIREBASE_ID] = firebaseId
        return apiCall { IRServiceProvider.userAccountService.sendUniqueIdForUser(requestBody) }
    }

    suspend fun getBooksByCategory(categoryUrl: String, limit: Int): IRNetworkResult = apiCall {
        // The middle argument is always 0, so callers choose only the URL and how many items to
        // ask for.
        IRServiceProvider.discoverService.getCategoryDataUsingUrl(
            categoryUrl,
            0,
            limit
        )
    }


    suspend fun getBooksForPlayList(
        listId: Long,
        limit: Int,
        offset: Int
    ): IRNetworkResult = apiCall {
        // The limit and offset are forwarded unchanged, so walking through pages is up to the
        // caller.
        IRServiceProvider.playListService.getBooksForPlayList(
            listId, limit, offset
        )
    }

    suspend fun updateRecentlyReadBook(bookId: Long) {
        // The result of apiCallForResponse is dropped and the function returns Unit, so callers
        // cannot see whether the update succeeded.
        apiCallForResponse { IRServiceProvider.bookService.updateRecentlyReadBook(bookId) }
    }

    suspend fun getProfileData() = apiCall {
        IRServiceProvider.userAccountService.getUserProfile()
    }

    suspend fun getThirdPartyProfileData(userId: Long) =
        apiCall { IRServiceProvider.userAccountService.getThirdPartyProfile(userId) }

    /**
     * The map is forwarded unchanged, so its keys and value types are set entirely by the caller.
     */
    suspend fun sendProfileData(requestBody: HashMap<String, Any>) =
        apiCall { IRServiceProvider.userAccountService.sendProfileData(requestBody) }

    suspend fun checkUserNameValidation(userName: String): IRNetworkResult = apiCall {
        IRServiceProvider.userAccountService.checkUserName(
            userName
        )
    }

    suspend fun getUserNameSuggestions(name: String?, suggestionType: String?) =
        apiCall { IRServiceProvider.userAccountService.getUserNameSuggestions(name, suggestionType) }

    suspend fun getUserStats() = apiCall {
        IRServiceProvider.userAccountService.getUserStats()
    }

    suspend fun getUserNotifications(cursor: Int, limit: Int) =
        apiCall { IRServiceProvider.userAccountService.getUserNotifications(cursor, limit) }

    suspend fun getUserFollowers(userId: Long) = apiCall {
        IRServiceProvider.userAccountService.getUserFollowers(userId)
    }

    suspend fun getFollowingUsers(userId: Long) = apiCall {
        IRServiceProvider.userAccountService.getFollowingUsers(userId)
    }

    suspend fun sendFcmToken(requestBody: HashMap<String, String>) =
        apiCall { IRServiceProvider.userAccountService.sendFcmToken(requestBody) }

}
