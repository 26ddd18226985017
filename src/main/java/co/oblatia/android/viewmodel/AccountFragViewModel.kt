/*
 * Runs account work for the app's account screens: email login and signup, Facebook signup, link
 * and unlink, Google sign-in, logout, password reset and Play purchase validation, all through
 * SessionAccountRepository on viewModelScope coroutines. Most calls post Requesting first, then
 * switch to the main thread to post the repository result into a LiveData the screen observes.
 * Login-type results share one LiveData and one reused map keyed by AccountAction names. The
 * billing singleton supplies product lists and prices, and purchase validation writes the server's
 * subscription fields into stored prefs before it asks for fresh user data. Background sync
 * workers and the popular-category cover list are started from here too.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import co.oblatia.android.analytics.AnalyticsManager
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.DiscoverResponse
import co.oblatia.android.model.ExperimentsResponse
import co.oblatia.android.model.GoogleSignInModel
import co.oblatia.android.model.GoogleSignInReqModel
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.worker.CardsSyncWorker
import co.oblatia.android.worker.LibraryBookProgressWorker
import co.oblatia.android.worker.PlayListsSyncWorker
import co.oblatia.android.worker.UserAccSyncWorker
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.appsflyer.AppsFlyerLib
import com.facebook.AccessToken
import com.facebook.GraphRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

class AccountFragViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each emission holds exactly one entry, keyed by an AccountAction name, because
     * updateLoginLiveDataValue clears the shared hashMap first. The same map instance is emitted
     * every time, so an observer that keeps the reference sees it change on later updates.
     */
    var loginResponse: MutableLiveData<HashMap<String, IRNetworkResult>> = MutableLiveData()
    /**
     * Receives Requesting and then the repository result from doLogout.
     */
    var logoutRespone: MutableLiveData<IRNetworkResult> = MutableLiveData()
    /**
     * Shared by the link and unlink flows, so an observer cannot tell from the value alone which
     * of the two produced it.
     */
    var linkFbAccountResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()

    /**
     * Created on first use and then reused by every request in this view model.
     */
    internal val repository: SessionAccountRepository by lazy { SessionAccountRepository() }

    /**
     * Reassigned by the SKU list getters and by checkForAppSkuListToMakeRequest, so later price
     * reads use whichever instance getInstance returned last.
     */
    internal var billingManager: IRBillingManager = IRBillingManager.getInstance(application)

    //region Common
    enum class AccountAction {
        // The names of these constants are used as the keys in loginResponse and as the source
        // strings matched in saveInPrefsAndLogAnalyticsEvents. ERROR marks failures from email
        // login and the Facebook flow.
        LOG_IN, SIGNUP_EMAIL, SIGNUP_FACE_BOOK, LOG_OUT, RESET_PASSWORD, ERROR
    }

    /**
     * Uses setValue, so it must run on the main thread. Callers inside IO coroutines wrap it in
     * withContext(Dispatchers.Main).
     */
    internal fun updateLoginLiveDataValue(key: String, result: IRNetworkResult) {
        // Clearing drops the previous key. For example, after Requesting under LOG_IN and then a
        // failure under ERROR, the map holds only ERROR.
        hashMap.clear()
        hashMap[key] = result
        loginResponse.value = hashMap
    }

    /**
     * Used only by requestForSyncBooksAndCards to enqueue the sync workers.
     */
    private val workManager: WorkManager = WorkManager.getInstance(application)


    /**
     * Returns whatever list is loaded right now. When it is null or empty, a background load
     * starts and an empty list is returned, so the caller has to read the property again later to
     * get the products.
     */
    val appSkusList: List<ProductDetails> get() {
        billingManager = IRBillingManager.getInstance(getApplication())
        if (billingManager.getAppSkuDetailsList() == null || billingManager.getAppSkuDetailsList()!!.isEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                billingManager.loadAllSKUs()
            }
        }
        return billingManager.getAppSkuDetailsList() ?: ArrayList()
    }

    /**
     * Same pattern as appSkusList, but for the offer product list held by the billing manager.
     */
    val appOfferSkusList: List<ProductDetails> get() {
        billingManager = IRBillingManager.getInstance(getApplication())
        if (billingManager.appSkuOfferDetailsList == null || billingManager.appSkuOfferDetailsList!!.isEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                billingManager.loadAllSKUs()
            }
        }

        return billingManager.appSkuOfferDetailsList ?: ArrayList()
    }

    fun getMonthlyPlanPrice(): String {
        return billingManager.getSkuPrice(IRBillingManager.SKU_MONTHLY_ID)
    }

    val inAppProductLifetimePlanPrice: String get() {
        return billingManager.getSkuPrice(IRBillingManager.SKU_IN_APP_PROD1_ID)
    }

    val yearlyPlanPrice: String get() {
        return billingManager.getSkuPrice(IRBillingManager.SKU_YEARLY_ID)
    }

    val yearlyPlanPriceOffer: String get() {
        return billingManager.getSkuPrice(IRBillingManager.SKU_YEARLY_ID_NEW)
    }

    fun isSubscribedUser(): Boolean {
        return billingManager.isSubscribedUser()
    }

    /**
     * A null purchase does nothing. A null orderId becomes an empty string, and the default
     * shouldDoUserReq means a getUser request follows a successful validation.
     */
    fun checkPlaystoreSubscriptionValidation(purchase: Purchase?) {
        viewModelScope.launch {
            if (purchase != null) {
                validatePurchase(purchase, purchase.purchaseToken, purchase.orderId ?: "")
            }
        }
    }

    /**
     * Used this method to save some specific prefs
     * And log the special analytics event
     */
    fun saveInPrefsAndLogAnalyticsEvents(source: String) {
        val context = getApplication<Application>()
        // Matches source against the enum names. A source that matches no branch, such as ERROR,
        // does nothing.
        if (source == AccountAction.RESET_PASSWORD.name) {
            AnalyticsUtils.resetPasswordEvent(context)
        } else if (source == AccountAction.LOG_IN.name) {
            AnalyticsUtils.logLoggedInWithEvent(context)
        } else if (source ==  AccountAction.LOG_OUT.name) {
            // Logout only clears the analytics properties; nothing is written to prefs here.
            AnalyticsManager.getInstance(context).clearAllProperties()
        } else if (source == AccountAction.SIGNUP_FACE_BOOK.name) {
            // The signup source is stored before the event is logged, for both signup branches.
            UserAccountPrefsHelper.getInstance(context).updateSignupSource(UserAccountPrefsHelper.SIGNUP_SOURCE.FACEBOOK.value)
            AnalyticsUtils.logFacebookSignupEvent(context)
        } else if (source == AccountAction.SIGNUP_EMAIL.name) {
            UserAccountPrefsHelper.getInstance(context).updateSignupSource(UserAccountPrefsHelper.SIGNUP_SOURCE.EMAIL.value)
            AnalyticsUtils.logNewSignupEvent(context)
        }
    }

    fun setUserPropertiesForAnalytics(account: UserAccount?) {
        val context = getApplication<Application>()
        AnalyticsUtils.setUserProperties(context)
    }

    //region Restore purchase
    var purchaseValidationLiveData: MutableLiveData<IRNetworkResult> = MutableLiveData()
    /**
     * Kept apart from purchaseValidationLiveData, so restore and fresh-purchase results reach
     * different observers.
     */
    var restorePurchaseLiveData: MutableLiveData<IRNetworkResult> = MutableLiveData()
    /**
     * Posts the repository result as it is, with no HTTP code check. The subject comes from
     * SessionManagerHelper here, while validatePurchase takes it from the stored user account.
     */
    fun restorePurchase(purchase: Purchase, purchaseToken: String, orderId: String) {
        //MARK: Normal item restore
        restorePurchaseLiveData.value = IRNetworkResult.Requesting
        // With no dispatcher given, viewModelScope runs on the main thread, so setting the value
        // inside the let is allowed.
        viewModelScope.launch {

            // Only the first product id is sent, so the purchase must list at least one product or
            // the index throws.
            repository.validatePurchasedSubscription(
                purchase,
                purchaseToken,
                purchase.products[0],
                SessionManagerHelper.getInstance().subject,
                appsFlyerId
            ).let { restorePurchaseLiveData.value = it }
        }
    }

    /**
     * Google Play Purchase Handling
     */
    fun validatePurchase(
        purchase: Purchase,
        purchaseToken: String,
        orderId: String,
        shouldDoUserReq: Boolean = true
    ) {

        // Set synchronously before the launch, so this method must be called on the main thread.
        purchaseValidationLiveData.value = IRNetworkResult.Requesting

        // Runs on viewModelScope's main dispatcher. The withContext(Main) blocks inside keep it
        // there, and direct value assignments are allowed as a result.
        viewModelScope.launch {
            val context = getApplication<Application>()
            // 1) Send Purchase Details to Server
            val subject = UserAccountPrefsHelper.getInstance(context)?.userAccount?.subject
                ?: ""

            // The subject falls back to an empty string when no account is stored.
            val purchaseValidationResult =
                repository.validatePurchasedSubscription(
                    purchase, purchaseToken, purchase.products[0],
                    subject, appsFlyerId
                )

            // 2) Handle Purchase Validation
            when (purchaseValidationResult) {
                is IRNetworkResult.Requesting -> {
                    // Returns without posting anything new, so the LiveData stays at the
                    // Requesting value set above.
                    return@launch
                }

                is IRNetworkResult.Failure -> {
                    withContext(Dispatchers.Main) { purchaseValidationLiveData.value = purchaseValidationResult }
                    return@launch
                }

                is IRNetworkResult.Success -> {

                    // A Success wrapper with any code other than 200 is turned into a generic
                    // Failure, and nothing is saved to prefs.
                    if (purchaseValidationResult.response.code() != 200) {
                        withContext(Dispatchers.Main) {
                            purchaseValidationLiveData.value = IRNetworkResult.Failure("Oops! Something went wrong.")
                        }
                        return@launch
                    }

                    // Get Response Data
                    val purchaseValidationRes = purchaseValidationResult.response.body() as? PurchaseValidationResponse

                    // Save Changes to prefs
                    saveRequiredUserDetails(purchaseValidationRes)

                    //HARDCODED CHECK:
                    val paymentState = purchaseValidationRes?.paymentState ?: ""
                    // Compared without regard to case. A missing body gives an empty state, which
                    // counts as not a free trial.
                    val isPaymentFreeTrial = paymentState.equals("Free Trial", ignoreCase = true)

                    // Published before the optional user request, so the event fires whether or
                    // not getUser follows.
                    billingManager.publishSubscriptionPaymentEvent(isPaymentFreeTrial)

                    // Skip the second request for the user account
                    if (!shouldDoUserReq) {
                        // Posts the validation result itself rather than a user response.
                        purchaseValidationLiveData.value = purchaseValidationResult
                        return@launch
                    }

                    // 3) Get the latest Data of User
                    val getUserResult = repository.getUser()
                    // When the user request is made, observers get the getUser result, not the
                    // validation result, so they must handle a user response here.
                    withContext(Dispatchers.Main) { purchaseValidationLiveData.value = getUserResult }
                }
            }
        }
    }

    /**
     * Loads the stored account, or a new one if none is stored, and overwrites every purchase
     * field with the response value or a default. A null response therefore resets them to 0,
     * empty strings, false and -1. The account is then written back and the analytics properties
     * are refreshed from the saved data.
     */
    fun saveRequiredUserDetails(purchaseValidationRes: PurchaseValidationResponse?) {
        val context = getApplication<Application>()
        val userAccount = UserAccountPrefsHelper.getInstance(
            context
        ).userAccount ?: UserAccount()

        /**
         * SAVE REQUIRED DETAILS (PRIOR TO GETUSER CALL)
         */
        userAccount.expirationAndroid = purchaseValidationRes?.expirationAndroid ?: 0
        // The general expiration is always set to the Android expiration just assigned.
        userAccount.expiration = userAccount.expirationAndroid
        userAccount.signature = purchaseValidationRes?.signature ?: ""
        userAccount.encodedReceipt = purchaseValidationRes?.encodedReceipt ?: ""
        userAccount.user = purchaseValidationRes?.user ?: ""
        userAccount.expirationAndroidIstrial = purchaseValidationRes?.expirationAndroidIstrial ?: false
        // -1 is the default when the response or its cancel reason is missing.
        userAccount.cancelReason = purchaseValidationRes?.cancelReason ?: -1
        userAccount.paymentState = purchaseValidationRes?.paymentState ?: ""
        userAccount.autoRenewalStatus = purchaseValidationRes?.autoRenewalStatus ?: false
        userAccount.policy = purchaseValidationRes?.policy ?: ""

        //Insert in prefs
        UserAccountPrefsHelper.getInstance(context)!!.updateUserAccountInPrefs(userAccount)
        //Set properties for analytics
        AnalyticsUtils.setUserProperties(context)
    }

    /**
     * Unlike the appSkusList getter, this calls clear() on the manager and takes the instance from
     * getInstance again before loading. All of this runs on the IO dispatcher, and only when the
     * product list is null or empty.
     */
    fun checkForAppSkuListToMakeRequest() {
        if (billingManager.getAppSkuDetailsList() == null || billingManager.getAppSkuDetailsList()!!.isEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                billingManager.clear()
                // Reassigned after clear() so that later price and list reads go through the
                // instance returned at this point.
                billingManager = IRBillingManager.getInstance(getApplication())
                billingManager.loadAllSKUs()
            }
        }
    }

    /**
     * Fire and forget: a failure is only logged and no LiveData is updated.
     */
    fun updateUidToServer() {
        viewModelScope.launch(Dispatchers.IO) {
            val subject = SessionManagerHelper.getInstance().subject
            val updateUidResult = repository.updateUIDForUser(subject)
            withContext(Dispatchers.Main) {
                if (updateUidResult !is IRNetworkResult.Success) {
                    Log.e("AccountFragViewModel", "updateUidToServer failed")
                }
            }
        }
    }

    /**
     * Enqueues four separate one-time requests, each of which needs a connected network. They are
     * not chained, so WorkManager gives no order between them, and plain enqueue adds new copies
     * on every call.
     */
    fun requestForSyncBooksAndCards() {
        // Constraints for tasks to initiate...
        val constraint = Constraints.Builder()
        constraint.setRequiredNetworkType(NetworkType.CONNECTED)
        val constraints = constraint.build()

        // Sync User
        var request1: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(UserAccSyncWorker::class.java)
        // Tags let other code query or cancel these requests by name.
        request1.addTag("Library:")
        request1.setConstraints(constraints)
        var workRequest1 = request1.build()
        workManager.enqueue(workRequest1)

        val cardsRequest1: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(CardsSyncWorker::class.java)
        cardsRequest1.addTag("Cards")
        cardsRequest1.setConstraints(constraints)
        val cardWorkRequest1 = cardsRequest1.build()
        workManager.enqueue(cardWorkRequest1)

        val progressRequest1: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(LibraryBookProgressWorker::class.java)
        progressRequest1.addTag("BooksProgress")
        progressRequest1.setConstraints(constraints)
        val progressWorkRequest = progressRequest1.build()
        workManager.enqueue(progressWorkRequest)

        val playlistRequest: OneTimeWorkRequest.Builder = OneTimeWorkRequest.Builder(PlayListsSyncWorker::class.java)
        playlistRequest.addTag("List")
        playlistRequest.setConstraints(constraints)
        val workPlaylistRequest = playlistRequest.build()
        workManager.enqueue(workPlaylistRequest)
    }

    /**
     * Uses the stored popular-category URL when it is non-empty, and otherwise falls back to the
     * fixed relative discover query.
     */
    fun getPopularCategoryTop3Images() {

        //Top category url
        val topCategoryUrl = if (SessionManagerHelper.getInstance().popularCategoryUrl.isNotEmpty())
            SessionManagerHelper.getInstance().popularCategoryUrl
        else
            "discover?category=popular"

        viewModelScope.launch {
            // Runs on the main dispatcher. Only a Success result with a DiscoverResponse body
            // changes anything.
            repository.getBooksByCategory(topCategoryUrl, AppConstants.POPULAR_CATEGORY_IMAGES_LIMIT).let { rsp ->
                if (rsp is IRNetworkResult.Success) {
                    val discoverRsp = rsp.response.body() as? DiscoverResponse
                    val books = discoverRsp?.books

                    // On a failed request or an empty book list, the current covers are left as
                    // they are.
                    if (!books.isNullOrEmpty()) {
                        // The existing list is emptied in place and then replaced by a new list,
                        // so observers get a new value.
                        SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value?.clear()
                        val coversList: ArrayList<String> = ArrayList()

                        // Show only the first 3
                        books.take(3)
                            .forEach { coversList.add(it.coverUrl ?: "") }

                        withContext(Dispatchers.Main) {
                            SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value = coversList
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region Facebook login
    val hashMap: HashMap<String, IRNetworkResult> = HashMap()
    var experimentIsLoaded: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Read once when the view model is built and then sent with every purchase validation and
     * restore.
     */
    var appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(getApplication())//updating the appsflyer id

    // This method using this to talk to facebook...
    fun useLoginInformationAndSendRequest(accessToken: AccessToken, isNewAccount: Boolean, facebookIdLiveData: MutableLiveData<String?>) {
        // The callback parses the Graph "me" object. getString throws JSONException for any
        // missing field, for example an account with no email, which leads to an ERROR entry
        // holding the exception message.
        val request = GraphRequest.newMeRequest(accessToken) { `object`, _ ->
            try {

                if (`object` == null) {
                    updateLoginLiveDataValue(AccountAction.ERROR.name, IRNetworkResult.Failure("Oops! Something went wrong."))
                    return@newMeRequest
                }

                val facebookId = `object`.getString("id")
                val email = `object`.getString("email")
                val firstName = `object`.getString("first_name")
                val lastName = `object`.getString("last_name")
                // The data-access expiration is sent to the server in milliseconds since the
                // epoch.
                val expiration = accessToken.dataAccessExpirationTime.time

                // New accounts are created through the repository and posted under
                // SIGNUP_FACE_BOOK; existing accounts are linked and posted to
                // linkFbAccountResponse.
                if (isNewAccount) {
                    viewModelScope.launch(Dispatchers.IO) {
                        val createFbAccountResult = repository.createAccThroughFacebookAccount(
                            email,
                            firstName,
                            lastName,
                            facebookId,
                            accessToken.token,
                            expiration
                        )
                        withContext(Dispatchers.Main) {
                            updateLoginLiveDataValue(AccountAction.SIGNUP_FACE_BOOK.name, createFbAccountResult)
                        }
                    }
                } else {
                    viewModelScope.launch(Dispatchers.IO) {
                        val linkWithFbResult = repository.linkWithFacebookAccount(facebookId, accessToken.token)
                        withContext(Dispatchers.Main) {
                            // facebookIdLiveData is set only after a successful link, before the
                            // result is posted: its observer stores the id it holds.
                            if (linkWithFbResult is IRNetworkResult.Success) {
                                facebookIdLiveData.value = facebookId
                            }
                            linkFbAccountResponse.value = linkWithFbResult
                        }
                    }
                }

            } catch (e: JSONException) {

                e.printStackTrace()
                updateLoginLiveDataValue(AccountAction.ERROR.name, IRNetworkResult.Failure(e.message.toString()))
            }
        }

        val parameters = Bundle()
        // Requests the fields read by the callback above.
        parameters.putString("fields", "id,name,email, first_name, last_name")
        request.parameters = parameters
        // Returns at once, so the results arrive later through the LiveData fields.
        request.executeAsync()
    }

    /**
     * facebookIdLiveData is cleared at once, before the server answers, so it stays null even if
     * the unlink fails.
     */
    fun doUnLinkWithFbAccount(facebookId: String, facebookIdLiveData: MutableLiveData<String?>) {
        linkFbAccountResponse.value = IRNetworkResult.Requesting
        facebookIdLiveData.value = null

        viewModelScope.launch(Dispatchers.IO) {
            val unlinkWithFbResult = repository.unLinkWithFacebookAccount(facebookId)

            withContext(Dispatchers.Main) {
                linkFbAccountResponse.value = unlinkWithFbResult
            }
        }
    }

    //endregion

    //region Email signup
    fun createAccount(
        firstNameTxt: String,
        lastNameTxt: String,
        emailTxt: String,
        passwordTxt: String
    ) {
        val requestingResult =
            IRNetworkResult.Requesting
        // Posted synchronously, so the caller must be on the main thread.
        updateLoginLiveDataValue(AccountAction.SIGNUP_EMAIL.name, requestingResult)

        viewModelScope.launch(Dispatchers.IO) {
            val createAccountResult =
                repository.createAccount(emailTxt, passwordTxt, firstNameTxt, lastNameTxt)

            // A Failure is posted too, so the SIGNUP_EMAIL entry never keeps the Requesting value.
            withContext(Dispatchers.Main) {
                updateLoginLiveDataValue(AccountAction.SIGNUP_EMAIL.name, createAccountResult)
            }
        }
    }
    //endregion

    fun doLogin(emailTxt: String, passwordTxt: String) {
        // Requesting is posted under LOG_IN, but a failed login is later posted under ERROR, which
        // removes the LOG_IN key from the map.
        updateLoginLiveDataValue(AccountAction.LOG_IN.name, IRNetworkResult.Requesting)

        viewModelScope.launch(Dispatchers.IO) {

            // 1. First Phase: Login account
            val loginResult = repository.login(emailTxt, passwordTxt)

            // Any result other than Success is replaced with a generic failure message, and the
            // repository's own failure detail is dropped.
            if (loginResult !is IRNetworkResult.Success) {
                withContext(Dispatchers.Main) {
                    updateLoginLiveDataValue(AccountAction.ERROR.name, IRNetworkResult.Failure("Oops! Something went wrong."))
                }
                return@launch
            }

            // 2. Second Phase: GetUser + Experiments data
            val loginMixedResult = awaitAll(
                async {
                    // Get User Request
                    return@async repository.getUser()
                },
                async {
                    /* Get Experiments Request*/
                    return@async repository.getSessionAndSubjectIdWithExperimentAPI()
                }
            )
            // awaitAll returns results in argument order, so index 0 is getUser and index 1 is the
            // experiments result. Both requests run at the same time, and awaitAll fails if either
            // one throws.
            val autoLoginResult = loginMixedResult[0] // GetUser Response
            val experimentsApiResult = loginMixedResult[1] // Experiments Response

            // 3. Third Phase: Handle the data
            if (experimentsApiResult is IRNetworkResult.Success) {
                // Experiment data is applied only on a 200 response. In every other case the login
                // still completes with the getUser result.
                if (experimentsApiResult.response.code() == 200) {
                    val experimentsResp = experimentsApiResult.response.body() as? ExperimentsResponse
                    //Session and Subject id
                    Log.e("KPT","AccountFragment View model dologin--->"+experimentsResp?.subject)
                    // The previous subject is kept as unLinkSubjectId before the new subject from
                    // the server replaces it.
                    SessionManagerHelper.getInstance().unLinkSubjectId =
                        SessionManagerHelper.getInstance().subject
                    //Save subject id
                    SessionManagerHelper.getInstance().subject = experimentsResp?.subject ?: ""

                    //Experiment handling
                    val context = getApplication<Application>()
                    ExperimentUtils.checkVariantForEachExperiment(
                        context,
                        experimentsResp?.experiments
                    )

                    //Store All the user data on server
                    val context1 = getApplication<Application>()
                    // User data is synced only when the stored account has a non-empty email.
                    val emailFromAccount = UserAccountPrefsHelper.getInstance(context1)!!.emailFromAccount
                    if (emailFromAccount.isNotEmpty()) {
                        BookMoreOptionsHelper.getInstance(context1).syncUser()
                    }
                }
            }

            // 4. Fourth Phase: Post GetUser result to UI
            withContext(Dispatchers.Main) { updateLoginLiveDataValue(AccountAction.LOG_IN.name, autoLoginResult) }
        }
    }

    /**
     * Requesting is set synchronously, so this must be called on the main thread.
     */
    fun doLogout() {
        logoutRespone.setValue(IRNetworkResult.Requesting)
        viewModelScope.launch(Dispatchers.IO) {
            val logoutResult = repository.logout()

            withContext(Dispatchers.Main) { logoutRespone.value = logoutResult }
        }
    }

    /**
     * Uses the same map-based LiveData as login, keyed by RESET_PASSWORD.
     */
    fun doResetPassword(emailFromAccount: String) {
        updateLoginLiveDataValue(AccountAction.RESET_PASSWORD.name, IRNetworkResult.Requesting)

        viewModelScope.launch(Dispatchers.IO) {
            val resetPasswordResult =
                repository.resetPassword(emailFromAccount)

            withContext(Dispatchers.Main) {
                updateLoginLiveDataValue(AccountAction.RESET_PASSWORD.name, resetPasswordResult)
            }
        }
    }

    // Gets session and subject id from the experiments api
    fun requestExperimentsApi() {

        // Posts nothing. It stops quietly on any result other than a Success with code 200. Unlike
        // doLogin, it does not keep the previous subject as unLinkSubjectId.
        viewModelScope.launch(Dispatchers.IO) {
            //Requesting experiments via API
            val experimentAPIResult = repository.getSessionAndSubjectIdWithExperimentAPI()

            if (experimentAPIResult is IRNetworkResult.Requesting)
                return@launch //@do nothing
            if (experimentAPIResult !is IRNetworkResult.Success)
                return@launch //@do nothing
            if (experimentAPIResult.response.code() != 200)
                return@launch //@do nothing

            // Do after 200 response, Get the Object
            val experimentsResp = experimentAPIResult.response.body() as? ExperimentsResponse

            //Save subject id
            SessionManagerHelper.getInstance().subject = experimentsResp?.subject ?: ""

            //Experiment handling
            val context = getApplication<Application>()
            ExperimentUtils.checkVariantForEachExperiment(context, experimentsResp?.experiments)

            //Store All the user data on server
            val emailFromAccount = UserAccountPrefsHelper.getInstance(context).emailFromAccount
            if (emailFromAccount.isNotEmpty()) {
                BookMoreOptionsHelper.getInstance(context).syncUser()
            }
        }
    }

    //endregion

    // Google signin
    fun signInWithGoogle(idToken: String) {
        // No Requesting value is posted first. The result goes under the LOG_IN key, so it reaches
        // observers the same way an email login result does.
        viewModelScope.launch(Dispatchers.IO) {
            val googleSignInResult = repository.signInWithGoogle(GoogleSignInReqModel(GoogleSignInModel(idToken)))
            withContext(Dispatchers.Main) {
                updateLoginLiveDataValue(AccountAction.LOG_IN.name, googleSignInResult)
            }
        }
    }

}
