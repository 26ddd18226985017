/*
 * Wraps the Play Billing client in a single shared instance that connects when it is created,
 * loads product details, checks owned purchases and starts purchase flows. Once the connection is
 * ready, loadAllSKUs queries four subscription products. inAppParamQueryProduct then appends the
 * one-time product and scans owned purchases, which can set currentSkuDetails and post
 * playstoreSubscriptionIsValid. Purchases made through purchaseRespectiveSubscription come back to
 * onPurchasesUpdated, which stores, publishes and acknowledges them. Restore requests chain a SUBS
 * query and an INAPP query, then post the result to purchaseRestoreLiveData under a caller-chosen
 * code; code 4 also logs a payment event priced from currentSkuDetails.
 */
package co.oblatia.android.billing

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.ExperimentUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.google.common.collect.ImmutableList
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The private constructor forces callers to go through getInstance. The class registers itself as
 * the purchase listener, so every finished purchase flow comes back to onPurchasesUpdated.
 */
class IRBillingManager private constructor(private val context: Context) : PurchasesUpdatedListener {
    companion object {
        /**
         * loadAllSKUs queries the two plain ids and the two _NEW ids as subscriptions. The
         * lifetime id is queried separately as a one-time (INAPP) product.
         */
        val SKU_MONTHLY_ID = "oblatia_monthly_plan_v1"
        val SKU_YEARLY_ID = "oblatia_yearly_plan_v1"
        val SKU_IN_APP_PROD1_ID = "lifetime_plan_v1"
        val SKU_MONTHLY_ID_NEW = "oblatia_monthly_plan_new"
        val SKU_YEARLY_ID_NEW = "oblatia_yearly_plan_new"
        /**
         * When true, finishing the product load, or finding billing unavailable, posts true to
         * loadSkuLiveData. It is written inside the lock whenever the first null check fails, even
         * if another thread has just created the instance.
         */
        var coroutineCallBack = false

        @Volatile
        private var sharedInstance: IRBillingManager? = null

        /**
         * The volatile field plus the second null check inside the lock give concurrent callers
         * one shared instance. Once the instance exists, later calls return it at once and ignore
         * both arguments, so the first context is kept for the instance's lifetime.
         */
        fun getInstance(context: Context, callBack: Boolean = false): IRBillingManager {
            return sharedInstance ?: synchronized(this) {
                coroutineCallBack = callBack
                sharedInstance ?: IRBillingManager(context).apply {
                    sharedInstance = this
                }
            }
        }
    }

    /**
     * Built in init with pending purchases enabled and this object as listener. clear ends its
     * connection.
     */
    private val billingClient: BillingClient

    /**
     * Receives newly acknowledged purchases through setValue and owned purchases from
     * queryPurchasesAsync through postValue.
     */
    var purchaseLiveData: MutableLiveData<Purchase>
    /**
     * Each post is a one-entry map from the caller's request code to the matched purchase, or to
     * null when nothing is owned.
     */
    var purchaseRestoreLiveData: MutableLiveData<HashMap<Int, Purchase?>>

    private val repository: SessionAccountRepository by lazy {
        SessionAccountRepository()
    }

    /**
     * Stays null until the first load. Each load resets it to empty, replaces it with the
     * subscription results, then appends the one-time product. Readers in between see an empty or
     * partial list.
     */
    private var appSkuDetailsList: List<ProductDetails>? = null
    /**
     * Set only from the subscription purchase-history callback. It stays false until that answer
     * arrives.
     */
    private var hasAtLeastOneSubscription: Boolean = false

    // Current used sku
    private var currentSkuDetails: ProductDetails? = null

    /**
     * The builder needs enablePendingPurchases and the listener set before build. startConnection
     * answers asynchronously, so products load only after the setup callback reports OK.
     */
    init {
        val builder = BillingClient.newBuilder(context)
        builder.enablePendingPurchases()
        builder.setListener(this)
        billingClient = builder.build()
        purchaseLiveData = MutableLiveData()
        purchaseRestoreLiveData = MutableLiveData()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    CoroutineScope(Dispatchers.IO).launch {
                        loadAllSKUs(coroutineCallBack)
                    }
                    // The flag is set right after the load is launched, so it can be true before
                    // any products are available.
                    SessionManagerHelper.getInstance().isBillingClientConnectionDone = true
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                    // Posting true here lets observers waiting on loadSkuLiveData stop waiting
                    // even though no products will load. Response codes other than OK and
                    // BILLING_UNAVAILABLE change neither flag.
                    SessionManagerHelper.getInstance().isBillingClientConnectionDone = false
                    if (coroutineCallBack) {
                        SessionManagerHelper.getInstance().loadSkuLiveData.postValue(true)
                    }
                }
            }

            // No reconnection happens here. loadAllSKUs returns early while the client is not
            // ready.
            override fun onBillingServiceDisconnected() {
            }
        })

    }

    /**
     * Returns a new filtered copy, or an empty list before loading. In experiment variant 2 the
     * two _NEW subscriptions are dropped. Otherwise the lifetime product is dropped. With all five
     * products loaded, each case yields four, but variant 2 keeps the lifetime product and the
     * plain subscriptions.
     */
    fun getAppSkuDetailsList(): List<ProductDetails> {
        val list: MutableList<ProductDetails> = ArrayList()
        appSkuDetailsList?.let {
            for (skuDetails in appSkuDetailsList!!) {
                if (ExperimentUtils.experimentVariantForNagViews == 2) {
                    if (skuDetails.productId != SKU_MONTHLY_ID_NEW && skuDetails.productId != SKU_YEARLY_ID_NEW) {
                        list.add(skuDetails)
                    }
                }
                else {
                    if (skuDetails.productId != SKU_IN_APP_PROD1_ID) {
                        list.add(skuDetails)
                    }
                }
            }
        }
        return list
    }

    /**
     * Unlike getAppSkuDetailsList, this ignores the experiment variant and always keeps only the
     * two _NEW subscriptions.
     */
    val appSkuOfferDetailsList: List<ProductDetails> get() {
        val list: MutableList<ProductDetails> = ArrayList()
        appSkuDetailsList?.let {
            for (skuDetails in appSkuDetailsList!!) {
                if (skuDetails.productId == SKU_MONTHLY_ID_NEW || skuDetails.productId == SKU_YEARLY_ID_NEW) {
                    list.add(skuDetails)
                }
            }
        }
        return list
    }

    /**
     * Returns an empty string when products are not loaded or the id is not found. For the
     * lifetime id, the product must carry one-time offer details.
     */
    fun getSkuPrice(sku: String): String {
        var price = ""
        appSkuDetailsList?.let {
            if (appSkuDetailsList!!.isNotEmpty()) {
                if (sku == SKU_IN_APP_PROD1_ID) {
                    for (skuDetails in appSkuDetailsList!!) {
                        if (skuDetails.productId == sku) {
                            price = skuDetails.oneTimePurchaseOfferDetails?.formattedPrice!!
                        }
                    }
                } else {
                    for (skuDetails in appSkuDetailsList!!) {
                        if (skuDetails.productId == sku) {
                            // Every offer whose phase list is non-empty overwrites price. So the
                            // result is the first phase of the last offer: with offers [trial
                            // "Free" then 4.99, base 4.99], it is the base offer's first phase.
                            skuDetails.subscriptionOfferDetails?.let {
                                for (offerDetails in it) {
                                    val pricingPhases = offerDetails.pricingPhases
                                    val pricingPhaseList = pricingPhases.pricingPhaseList
                                    if (pricingPhaseList.isNotEmpty()) {
                                        price = pricingPhases.pricingPhaseList[0]?.formattedPrice ?: ""
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
        return price

    }


    /**
     * Returns at once if the client is not connected. The purchase-history query runs
     * independently and updates hasAtLeastOneSubscription whenever it answers.
     */
    suspend fun loadAllSKUs(callBack: Boolean = false) {
        if (!billingClient.isReady) return

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { billingResult, purchaseHistoryRecordList ->
            hasAtLeastOneSubscription = (purchaseHistoryRecordList?.size ?: 0) > 0
        }

        val skuList = listOf(SKU_MONTHLY_ID_NEW, SKU_YEARLY_ID_NEW, SKU_MONTHLY_ID, SKU_YEARLY_ID)


        val products = mutableListOf<QueryProductDetailsParams.Product>()

        skuList.forEach {
            products.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            )
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                products
            ).build()


        // Cleared before the asynchronous query so readers get empty results, not stale products,
        // until the callback replaces the list.
        appSkuDetailsList =  ArrayList();

        // The callback replaces the whole list with the subscription results and only then starts
        // the one-time query. loadAllSKUs itself returns before either query finishes.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            appSkuDetailsList = productDetailsList
            CoroutineScope(Dispatchers.IO).launch {
                inAppParamQueryProduct()
            }

        }


    }

    /**
     * process for in-app
     */
    @Suppress("ResultOfMethodCallIgnored")
    private suspend fun inAppParamQueryProduct() {
        //in app
        val params = QueryProductDetailsParams.newBuilder()

        // The lifetime product has to be queried as INAPP, so it gets its own request instead of
        // joining the subscription batch.
        val inapp = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(SKU_IN_APP_PROD1_ID)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        params.setProductList(ImmutableList.of(inapp))

        // This suspending call waits for the reply, so the append and the loadSkuLiveData signal
        // below happen only after both product queries are done.
        val skuDetailsResult = billingClient.queryProductDetails(params.build())
        skuDetailsResult.productDetailsList?.forEach {
            // plus builds a new list each time instead of mutating the list readers may hold. If
            // the list is null, it stays null.
            appSkuDetailsList = appSkuDetailsList?.plus(it)
        }
        // Posted after appending and before the owned-purchase check, so observers may read
        // products before currentSkuDetails is set.
        if (coroutineCallBack) SessionManagerHelper.getInstance().loadSkuLiveData.postValue(true)



        var purchaseList: List<Purchase> = ArrayList()
        // Owned in-app purchases are checked first. The subscription query runs only when none are
        // owned.
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { billingResult, purchases ->
            purchaseList = purchases
            purchaseListQueryPurchaseSubs(purchaseList)
        }

    }

    @Suppress("ResultOfMethodCallIgnored")
    private fun purchaseListQueryPurchaseSubs(purchaseList: List<Purchase>?) {
        var purchaseList = purchaseList
        // With no in-app purchases, the subscription query runs, and the method is re-entered only
        // with a non-empty list. That second call skips this branch, so at most one extra level of
        // calls occurs.
        if (purchaseList == null || purchaseList.isEmpty()) {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                    .build()
            ) { billingResult, purchases ->
                if (purchases.isNotEmpty()) purchaseListQueryPurchaseSubs(purchases)
            }
            return
        }

        purchaseList?.forEach {
            // Pending or otherwise unpurchased entries are ignored.
            if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                appSkuDetailsList?.forEach { skuDetails ->
                    if (it.products.contains(skuDetails.productId))
                        // Matches any loaded product the purchase contains, so the last matching
                        // product in list order wins.
                        currentSkuDetails = skuDetails
                }


                CoroutineScope(Dispatchers.IO).launch {
                    // Marks the store subscription as valid for isSubscribedUser. An owned
                    // lifetime purchase also takes this path.
                    SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.postValue(true)
                }
            }
        }
    }

    fun purchaseRespectiveSubscription(skuId: String, activity: AppCompatActivity) {
        // A null lookup launches nothing; in that case, if the list is empty, the lookup also
        // triggers a background reload. Subscriptions use the token of the cheapest-phase offer,
        // and the lifetime product uses an empty token.
        appSkusDetailsProductDetails(skuId)?.let { productDetails ->
            val offerToken = if (skuId != SKU_IN_APP_PROD1_ID) {
                productDetails.subscriptionOfferDetails?.let {
                    retrieveEligibleOffers(it, skuId)
                }?.run {
                    leastPricedOfferToken(this)
                }

            } else {
                ""
            }

            appSkuDetailsList?.let {
                if (appSkuDetailsList!!.isNotEmpty()) {
                    for (skuDetails in appSkuDetailsList!!) {
                        if (skuDetails.productId == skuId) {
                            val flowParams =
                                BillingFlowParams.newBuilder().setProductDetailsParamsList(
                                    listOf(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productDetails).setOfferToken(
                                                offerToken!!
                                            ).build()
                                    )
                                ).build()
                            // launchBillingFlow shows the purchase screen. Its result arrives
                            // later in onPurchasesUpdated, not through this call.
                            billingClient.launchBillingFlow(activity, flowParams)

                            // Recorded before the outcome is known, so purchasePaymentEvents later
                            // prices events from this product even if the flow is cancelled.
                            currentSkuDetails = skuDetails
                        }
                    }
                }
            }

        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        Timber.e("onPurchaseUpdated()....billingResult...${billingResult.debugMessage}......${purchases?.size}")
        // An OK code with a null list falls through to the error branch and is logged as a failure
        // event.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // Each purchase is stored and possibly acknowledged in turn, so the session ends
                // up holding the last purchase in the list.
                acknowledgePurchase(purchase)
                Timber.e("onPurchaseUpdated()....success.....$currentSkuDetails.....${purchase}")
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancellation is only logged and is not sent to analytics as a failure.
            Timber.e("onPurchaseUpdated()....user cancelled")

        } else {
            // Covers every other code, including network and item-already-owned errors, with the
            // library's debug message as the reason.
            AnalyticsUtils.logPurchaseFailedEvent(
                context,
                billingResult.responseCode,
                billingResult.debugMessage ?: "Purchase Error"
            )
            Timber.e("onPurchaseUpdated()....error")
        }
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        // Stored before the state check, so pending purchases are kept in the session too.
        SessionManagerHelper.getInstance().purchase = purchase
        Timber.e("acknowledgePurchase()....${purchase.originalJson}")
        // Only purchased, not-yet-acknowledged purchases are published and acknowledged. Pending
        // ones wait for a later update.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                    .build()

            // setValue must run on the main thread. Observers see the purchase before the
            // acknowledgement reply arrives.
            purchaseLiveData.value = purchase
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                val responseCode = billingResult.responseCode
                val debugMessage = billingResult.debugMessage
            }
        }
    }


    /**
     * Returns the last product whose id matches. A loaded list without the id returns null and
     * reloads nothing.
     */
    private fun appSkusDetailsProductDetails(sku: String): ProductDetails? {
        var skuDetails: ProductDetails? = null
        appSkuDetailsList?.let {
            if (appSkuDetailsList!!.isNotEmpty()) {
                for (appSkuDetails in appSkuDetailsList!!) {
                    if (appSkuDetails.productId == sku) {
                        skuDetails = appSkuDetails
                    }
                }
                return skuDetails
            }
        }
        // No product details loaded yet, so reload them in the background
        CoroutineScope(Dispatchers.IO).launch {
            // Runs only when the list is null or empty. The caller still gets null now and has to
            // retry after the reload.
            this@IRBillingManager.loadAllSKUs(coroutineCallBack)
        }
        return skuDetails
    }

    /**
     * Needs a stored account with a negative cancelReason. A trial account is tracked at once.
     * Otherwise expiration is used when positive, else expirationAndroid; both are in seconds. The
     * user is tracked only while that time is in the future, e.g. expiration 0 and
     * expirationAndroid E gives true while E*1000 ms lies after now.
     */
    fun shouldTrackUser(): Boolean {
        val userAcc = UserAccountPrefsHelper.getInstance(context).userAccount
        val now = Calendar.getInstance()
        val expiration = Calendar.getInstance()
        var trackUser = false
        if (userAcc == null) return false
        if (userAcc.cancelReason < 0) {
            trackUser = if (!userAcc.expirationAndroidIstrial) {
                val expirationVal =
                    if (userAcc.expiration > 0) userAcc.expiration else userAcc.expirationAndroid
                expirationVal > 0 && now.time.before(expiration.apply { timeInMillis = expirationVal * 1000 }.time)
            } else {
                true
            }
        }
        return trackUser
    }

    fun isPlaystoreSubscribedUser(): Boolean {
        return false
    }

    fun hasSubscribedAtLeastOnce(): Boolean {
        return hasAtLeastOneSubscription
    }

    /**
     * JvmName gives this property's getter a different JVM name from the isSubscribedUser()
     * function, avoiding a signature clash.
     */
    val isSubscribedUser: Boolean
        @JvmName("isSubscribedUserValue") get() = isSubscribedUser()

    /**
     * A future expiration (expiration preferred, else expirationAndroid, in seconds) returns true.
     * A past or missing one falls back to playstoreSubscriptionIsValid, where an unset value means
     * false. A value still pending from postValue is not yet visible here.
     */
    fun isSubscribedUser(): Boolean {
        val userAcc = UserAccountPrefsHelper.getInstance(context).userAccount
        val now = Calendar.getInstance()
        val expiration = Calendar.getInstance()
        val expirationVal =
            if ((userAcc?.expiration ?: 0L) > 0) userAcc?.expiration else userAcc?.expirationAndroid
        if ((expirationVal ?: 0L) > 0L) {
            return if (now.time.before(expiration.apply { timeInMillis = expirationVal!! * 1000 }.time))
                return true
            else {
                val value = SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value
                return value ?: false
            }
        } else {
            val value = SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value
            return value ?: false
        }
    }

    // Hands the first owned purchase of the type to purchaseLiveData, whose observers validate it.
    fun queryPurchasesAsync(productType: String) {
        // The billing result is not checked, so an error reply with an empty list posts nothing.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build()) { _, purchases ->
            purchases.firstOrNull { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.let { purchaseLiveData.postValue(it) }
        }
    }

    /**
     * A subscription that no longer renews fails this check even while still active, unless the
     * purchase also contains the lifetime product.
     */
    fun isValidPurchaseAvailable(purchaseForRestore: Purchase): Boolean {
        return purchaseForRestore.isAutoRenewing || purchaseForRestore.products.contains(SKU_IN_APP_PROD1_ID)
    }

    fun getPurchaseForRestore(): Purchase? {
        var purchaseList: List<Purchase> = ArrayList()
        var purchaseListBoyrAll: List<Purchase> = ArrayList()
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { billingResult, purchases ->
            purchaseList = purchases
        }

        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                .build()
        ) { billingResult, purchases ->
            purchaseListBoyrAll = purchases
        }
        if (purchaseListBoyrAll.isNotEmpty()) {
            for (purchaseBoyr in purchaseListBoyrAll) {
                for (skus in purchaseBoyr.products) {
                    if (skus == SKU_IN_APP_PROD1_ID && purchaseBoyr.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        HashMap<Int, Purchase>().apply {
                            this[0] = purchaseBoyr
                        }
                        return null
                    }
                }
            }
        } else if (purchaseList.isNotEmpty()) {
            val i: Iterator<Purchase> = purchaseList.iterator()
            while (i.hasNext()) {
                val purchaseItem = i.next()
                if (purchaseItem.products.contains(SKU_MONTHLY_ID) && purchaseItem.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    return null
                } else if (purchaseItem.products.contains(SKU_YEARLY_ID) && purchaseItem.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    return null
                } else if (purchaseItem.products.contains(SKU_MONTHLY_ID_NEW) && purchaseItem.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    return null
                } else  if (purchaseItem.products.contains(SKU_YEARLY_ID_NEW) && purchaseItem.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    break
                }
            }
        }
        return null
    }


    /**
     * The INAPP query starts only inside the SUBS callback, so the final check always sees both
     * answers.
     */
    fun getPurchaseForRestoreAnyThread(callBackInt: Int,isFreeTrail:Boolean = false) {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            object :
                PurchasesResponseListener {
                override fun onQueryPurchasesResponse(
                    billingResult: BillingResult,
                    purchases: MutableList<Purchase>
                ) {
                    // Both branches pass the subscription list on, so the INAPP query runs whether
                    // or not subscriptions are owned.
                    if (purchases.isNotEmpty()) {
                        checkInAppAsync(purchases, callBackInt,isFreeTrail)
                    } else checkInAppAsync(purchases, callBackInt,isFreeTrail)
                }

            }
        )
    }

    /**
     * purchaseListInApp only carries the callback's list into checkInAppAndSubsAsync.
     */
    private fun checkInAppAsync(
        purchases: List<Purchase>,
        callBackInt: Int,
        isFreeTrail: Boolean
    ) {
        var purchaseListInApp: List<Purchase> = emptyList()
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, inAppPurchases ->
            purchaseListInApp = inAppPurchases
            checkInAppAndSubsAsync(purchases, purchaseListInApp, callBackInt, isFreeTrail)
        }
    }


    /**
     * Results go through Main-dispatched coroutines because purchaseRestoreLiveData uses setValue.
     */
    private  fun checkInAppAndSubsAsync(
        purchases: List<Purchase>,
        purchaseListInApp: List<Purchase>,
        callBackInt: Int,
        isFreeTrail: Boolean
    ) {
        var missingPurchase: Purchase?
        // The result is keyed by the caller's request code (null when nothing is owned); callback 4
        // also publishes the payment event of the restored purchase
        if (purchaseListInApp.isNotEmpty()) {
            for (purchaseBoyr in purchaseListInApp) {
                for (skus in purchaseBoyr.products) {
                    if (skus == SKU_IN_APP_PROD1_ID && purchaseBoyr.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        CoroutineScope(Dispatchers.Main).launch {
                            purchaseRestoreLiveData.value = HashMap<Int, Purchase?>().apply {
                                this[callBackInt] = purchaseBoyr
                            }
                            if (callBackInt == 4) purchasePaymentEvents(purchaseBoyr, isFreeTrail)
                        }
                    }
                }
            }
        } else if (purchases.isNotEmpty()) {
            // Old and _NEW monthly and yearly plans all count. Each purchased match posts its own
            // map, so several owned plans give several updates, and pending subscriptions post
            // nothing.
            for (purchaseItem in purchases) {
                for (skus in purchaseItem.products) {
                    if (skus == SKU_MONTHLY_ID && purchaseItem.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        CoroutineScope(Dispatchers.Main).launch {
                            purchaseRestoreLiveData.value = HashMap<Int, Purchase?>().apply {
                                this[callBackInt] = purchaseItem
                            }
                            if (callBackInt == 4) purchasePaymentEvents(purchaseItem, isFreeTrail)
                        }
                    } else if (skus == SKU_YEARLY_ID && purchaseItem.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        CoroutineScope(Dispatchers.Main).launch {
                            purchaseRestoreLiveData.value = HashMap<Int, Purchase?>().apply {
                                this[callBackInt] = purchaseItem
                            }
                            if (callBackInt == 4) purchasePaymentEvents(purchaseItem, isFreeTrail)
                        }
                    } else if (skus == SKU_YEARLY_ID_NEW && purchaseItem.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        CoroutineScope(Dispatchers.Main).launch {
                            purchaseRestoreLiveData.value = HashMap<Int, Purchase?>().apply {
                                this[callBackInt] = purchaseItem
                            }
                            if (callBackInt == 4) purchasePaymentEvents(purchaseItem, isFreeTrail)
                        }
                    } else if (skus == SKU_MONTHLY_ID_NEW && purchaseItem.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        CoroutineScope(Dispatchers.Main).launch {
                            purchaseRestoreLiveData.value = HashMap<Int, Purchase?>().apply {
                                this[callBackInt] = purchaseItem
                            }
                            if (callBackInt == 4) purchasePaymentEvents(purchaseItem, isFreeTrail)
                        }
                    }
                }
            }
        } else {
            // Reached only when both lists are empty. Observers then get the request code mapped
            // to null.
            missingPurchase = null
            CoroutineScope(Dispatchers.Main).launch {
                purchaseRestoreLiveData.value = hashMapOf(callBackInt to null)
                // With a null purchase, purchasePaymentEvents logs nothing, so code 4 produces no
                // event here.
                if (callBackInt == 4) purchasePaymentEvents(missingPurchase, isFreeTrail)
            }
        }
    }

    /**
     * Logs the subscription payment event for the given purchase.
     */
    private fun purchasePaymentEvents(purchase: Purchase?,isFreeTrail:Boolean=false){
        // Price, currency and product id come from currentSkuDetails, set by the last flow launch
        // or owned-purchase scan, not from this purchase's products. Without current details, the
        // event carries an empty id and price 0.
        if(purchase!=null){

            var price = 0.0f
            // Free-trial events always report price 0.
            if(isFreeTrail){
                 price = 0.0f

            }else{

                if(currentSkuDetails?.productType == BillingClient.ProductType.SUBS){
                    currentSkuDetails?.subscriptionOfferDetails?.let {
                        it.forEach { offerDetails ->

                            if (offerDetails.pricingPhases.pricingPhaseList.isNotEmpty()) {
                                // Micros are divided by one million, e.g. 4990000 gives 4.99. Each
                                // offer with phases overwrites the price, so the last offer's
                                // first phase wins.
                                price = offerDetails.pricingPhases.pricingPhaseList[0].priceAmountMicros.div(
                                    1000000f)
                            }
                        }

                    }
                }else{

                    // Non-subscription details use the one-time price, or 0 when there is none.
                    price =  (currentSkuDetails?.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L).div(
                        1000000f)


                }

            }



            var currencyCode = ""
            // The currency is read only from subscription offers, so a one-time product reports an
            // empty currency code.
            currentSkuDetails?.subscriptionOfferDetails?.let { skuDetailsList ->
                currentSkuDetails?.let {
                    for (skuDetails in skuDetailsList) {
                        val pricingPhases = skuDetails.pricingPhases
                        val pricingPhaseList = pricingPhases.pricingPhaseList
                        if (pricingPhaseList.isNotEmpty()) {
                            currencyCode = pricingPhases.pricingPhaseList[0].priceCurrencyCode
                        }
                    }

                }

            }

            AnalyticsUtils.logSubscriptionPaymentEvent(context,
                currentSkuDetails?.productId ?: "",
                price,
                purchase.isAutoRenewing,
                purchase.purchaseTime,
                purchase.orderId,
                currencyCode
            )

        }



    }


    fun clear() {
        // Callers still holding this instance keep the closed client. The next getInstance builds
        // a new client and reconnects.
        billingClient.endConnection()
        sharedInstance = null
    }


    /**
     * User properties are set first. The event itself is logged later, once the chained purchase
     * queries answer under request code 4.
     */
    fun publishSubscriptionPaymentEvent(isFreeTrail: Boolean = false){
        AnalyticsUtils.setUserProperties(context)
        getPurchaseForRestoreAnyThread(4,isFreeTrail)
    }


    private fun clearInAppHistory() {
    }

    private fun retrieveEligibleOneTimeOffers(
        offerDetails: ProductDetails.OneTimePurchaseOfferDetails,
        sku: String
    ): List<ProductDetails.OneTimePurchaseOfferDetails> {
        val oneTimePurchaseEligibleOffers =
            emptyList<ProductDetails.OneTimePurchaseOfferDetails>().toMutableList()

        val formattedPrice = offerDetails.formattedPrice

        return oneTimePurchaseEligibleOffers
    }

    /**
     * Returns every offer in its original order; the sku argument does not filter anything.
     */
    private fun retrieveEligibleOffers(
        offerDetails: List<ProductDetails.SubscriptionOfferDetails>,
        sku: String
    ): List<ProductDetails.SubscriptionOfferDetails> {
        val eligibleOffers = emptyList<ProductDetails.SubscriptionOfferDetails>().toMutableList()

        offerDetails.forEach { offer ->
            eligibleOffers.add(offer)
        }
        return eligibleOffers
    }

    /**
     * The offer holding the single cheapest phase across all phases wins, so a free-trial phase at
     * 0 micros beats any paid base plan. Ties keep the first offer seen because the comparison is
     * strict, and a null or empty list gives an empty token.
     */
    private fun leastPricedOfferToken(
        offerDetails: List<ProductDetails.SubscriptionOfferDetails>?
    ): String {
        var offerToken = ""
        var leastPricedOffer: ProductDetails.SubscriptionOfferDetails
        var lowestPrice = Long.MAX_VALUE

        if (!offerDetails.isNullOrEmpty()) {
            for (offer in offerDetails) {
                for (price in offer.pricingPhases.pricingPhaseList) {
                    // Get the smallest price.
                    if (price.priceAmountMicros < lowestPrice) {
                        lowestPrice = price.priceAmountMicros
                        leastPricedOffer = offer
                        offerToken = leastPricedOffer.offerToken
                    }
                }
            }
        }
        return offerToken
    }
}
