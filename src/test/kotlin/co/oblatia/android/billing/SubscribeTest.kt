/*
 * Tests the subscription paywall under Robolectric against the test server from
 * TestSupport.startApp. Plan prices come from the billing test prices. A completed purchase flow
 * is checked by the server and unlocks reading. A flow with nothing queued leaves the reader
 * gated. The stored account's expiry fields decide access, and the install date picks which nag
 * layout shows. Each test starts from freshProcess, a cleared billing manager and a false
 * store-subscription flag, and every purchase queued through completePurchaseFlowForTest is
 * cleared afterwards so none carries into the next test.
 */
package co.oblatia.android.billing

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.IRMainNagActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.BookRepository
import co.oblatia.android.utils.AppUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class SubscribeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets the server this call returns.
     */
    private val server = TestSupport.startApp()

    @Before
    fun newProcess() {
        freshProcess()
        // The billing manager is a process-wide instance, so product details and purchase state
        // from an earlier test are dropped before the next test runs.
        IRBillingManager.getInstance(app).clear()
        // Reset by hand because the flag lives in a shared helper instance that a previous
        // subscribing test may have left true.
        SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value = false
    }

    @After
    fun clearPurchases() = BillingClient.clearPurchasesForTest()

    /**
     * Tests that read prices or run a purchase call this first, because the paywall and the
     * purchase flow use the product details the manager loads. It waits until getAppSkuDetailsList
     * is non-empty, with a bound of 5, and returns the same shared instance.
     */
    private fun billingReady(): IRBillingManager {
        val billing = IRBillingManager.getInstance(app)
        TestSupport.waitFor(5) { billing.getAppSkuDetailsList().isNotEmpty() }
        return billing
    }

    /** A tap as a user makes it, past the app's guard against double taps (the test clock starts near zero). */
    private fun tap(view: View) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // performClick returns true only when a click listener ran, so a button with no handler
        // fails here.
        assertTrue(view.performClick())
    }

    private fun paidBook(): BooksItem {
        // The first catalogue title that is neither the daily pick nor a Google book, so access to
        // it depends on the subscription.
        val entry = server.catalogue.books.first { !it.daily_pick && !it.is_google_book }
        // Fetched through the app's own repository, so the BooksItem carries the fields
        // canAccessRead and canAccessListen inspect; a non-Success result fails the cast.
        return (runBlocking { BookRepository().getBookData(app, entry.object_id) } as IRNetworkResult.Success).response.body() as BooksItem
    }

    @Test
    fun paywallShowsThePlansWithTheirPricesFromBilling() {
        signedIn(server, app)
        // Prices are set before billingReady so the details it waits for already carry them; P1Y
        // and P1M are ISO 8601 periods of one year and one month.
        BillingClient.setPriceForTest(IRBillingManager.SKU_YEARLY_ID, "€49.99", 49_990_000, "EUR", "P1Y")
        BillingClient.setPriceForTest(IRBillingManager.SKU_MONTHLY_ID, "€7.99", 7_990_000, "EUR", "P1M")
        billingReady()
        Robolectric.buildActivity(IRMainNagActivity::class.java).setup().use { c ->
            val nag = c.get().findViewById<View>(R.id.mainNagLayoutVariant0)
            assertTrue(nag.isShown)
            // The yearly banner formats the price with a space before "/yr", while the plan rows
            // below expect none.
            assertTrue(nag.findViewById<TextView>(R.id.autoRenewalYearlyText).text.contains("€49.99 /yr"))
            val plans = nag.findViewById<RecyclerView>(R.id.mainNagAllPlansRecyclerView)
            assertFalse(plans.isShown)
            tap(nag.findViewById(R.id.showAllPlansBtn0))
            // The condition never holds, so this only lets the bound pass as a pause while the
            // plan list appears.
            TestSupport.waitFor(1) { false }
            assertTrue(plans.isShown)
            // Each row's title maps to its price; findViewHolderForAdapterPosition gives null for
            // a row that is not laid out, so every row must be bound. Titles equal to the product
            // ids let the lookups below use the SKU constants.
            val shown = (0 until plans.adapter!!.itemCount).map {
                val row = plans.findViewHolderForAdapterPosition(it)!!.itemView
                row.findViewById<TextView>(R.id.planTitle0).text.toString() to row.findViewById<TextView>(R.id.planPrice0).text.toString()
            }.toMap()
            // toMap folds duplicate titles into one, so a size of 4 also proves the four titles
            // differ.
            assertEquals(4, shown.size)
            assertEquals("€7.99/mo", shown[IRBillingManager.SKU_MONTHLY_ID])
            assertEquals("€49.99/yr", shown[IRBillingManager.SKU_YEARLY_ID])
        }
    }

    @Test
    fun subscribingOnThePaywallIsValidatedByTheServerAndOpensReading() {
        val account = signedIn(server, app)
        // nanoTime makes the token unique, so only this purchase matches the server's accepted
        // set.
        val token = "flow-${System.nanoTime()}"
        server.acceptedPurchaseTokens.add(token)
        val billing = billingReady()
        // The purchase is queued before the paywall opens, so the flow started by the tap returns
        // it.
        BillingClient.completePurchaseFlowForTest(BillingClient.ProductType.SUBS, purchase(token))
        Robolectric.buildActivity(IRMainNagActivity::class.java).setup().use { c ->
            // The account syncs the app started are done, as they are by the time a reader pays:
            // one that read the account before the purchase would store it over the validated one.
            TestSupport.waitFor { WorkManager.getInstance(app).getWorkInfosByTag("Library:").get().all { it.state.isFinished } }
            // The tap starts the purchase flow. The activity finishes only after the server has
            // validated the queued purchase.
            tap(c.get().findViewById(R.id.tryOblatiaBtn0))
            TestSupport.waitFor { c.get().isFinishing }
            assertTrue(c.get().isFinishing)
        }
        // Expiration is kept in seconds, hence the factor of 1000 before comparing with
        // milliseconds.
        assertTrue(server.accounts[account.loginId]!!.expiration * 1000 > System.currentTimeMillis())
        assertTrue(UserAccountPrefsHelper.getInstance(app).userAccount!!.expirationAndroid * 1000 > System.currentTimeMillis())
        // Awaited because the subscribed state may update after the activity has finished.
        TestSupport.waitFor { billing.isSubscribedUser }
        assertTrue(billing.isSubscribedUser)
        assertTrue(AppUtils.canAccessRead(app, paidBook()))
    }

    @Test
    fun aCancelledPurchaseLeavesTheReaderGatedAndALaterRestoreWithNothingOwnedSaysSo() {
        signedIn(server, app)
        val billing = billingReady()
        Robolectric.buildActivity(IRMainNagActivity::class.java).setup().use { c ->
            tap(c.get().findViewById(R.id.tryOblatiaBtn0))
            TestSupport.waitFor(2) { false }
            assertFalse(c.get().isFinishing)
            // With nothing owned, restore ends in an alert whose message is the restore error
            // string.
            assertTrue(c.get().findViewById<View>(R.id.restorePurchase0).performClick())
            TestSupport.waitFor(3) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(app.getString(R.string.restore_purchase_error_text), shadowOf(dialog).message.toString())
            assertFalse(c.get().isFinishing)
        }
        assertFalse(billing.isSubscribedUser)
    }

    @Test
    fun theAccountsExpiryDecidesAccess() {
        signedIn(server, app)
        val billing = billingReady()
        val prefs = UserAccountPrefsHelper.getInstance(app)
        // Seconds, matching the units of the account's expiry fields.
        val now = System.currentTimeMillis() / 1000
        val book = paidBook()

        // An expiration 60 s in the past denies access even though expirationAndroid lies an hour
        // ahead, so a non-zero expiration wins.
        prefs.updateUserAccountInPrefs(prefs.userAccount!!.apply { expiration = now - 60; expirationAndroid = now + 3600 })
        assertFalse(billing.isSubscribedUser)
        assertFalse(AppUtils.canAccessRead(app, book))
        assertFalse(AppUtils.canAccessListen(app, book))

        // With expiration at 0, the hour-ahead expirationAndroid is what grants access.
        prefs.updateUserAccountInPrefs(prefs.userAccount!!.apply { expiration = 0; expirationAndroid = now + 3600 })
        assertTrue(billing.isSubscribedUser)
        assertTrue(AppUtils.canAccessListen(app, book))
    }

    @Test
    fun theOfferLayoutCountsDownOnlyInsideItsWindow() {
        signedIn(server, app)
        billingReady()
        // Mode 0 is MODE_PRIVATE; the install date is read from this file when the nag screen
        // opens.
        val install = app.getSharedPreferences("initial_app_time", 0)
        val day = TimeUnit.DAYS.toMillis(1)

        // commit writes synchronously, so the activity built next reads the new date. An install
        // 20 days back shows the offer layout with 23 in both its day and hour fields.
        install.edit().putLong("INSTALLATION_DATE_KEY", System.currentTimeMillis() - 20 * day).commit()
        Robolectric.buildActivity(IRMainNagActivity::class.java).setup().use { c ->
            val offer = c.get().findViewById<View>(R.id.mainNagLayoutVariant2)
            assertTrue(offer.isShown)
            assertFalse(c.get().findViewById<View>(R.id.mainNagLayoutVariant0).isShown)
            assertEquals("23", offer.findViewById<TextView>(R.id.textday).text.toString())
            assertEquals("23", offer.findViewById<TextView>(R.id.texthrs).text.toString())
        }

        // Fifty days back falls outside the offer window, so the plain layout shows instead.
        install.edit().putLong("INSTALLATION_DATE_KEY", System.currentTimeMillis() - 50 * day).commit()
        Robolectric.buildActivity(IRMainNagActivity::class.java).setup().use { c ->
            assertFalse(c.get().findViewById<View>(R.id.mainNagLayoutVariant2).isShown)
            assertTrue(c.get().findViewById<View>(R.id.mainNagLayoutVariant0).isShown)
        }
    }

    /**
     * A yearly purchase in the JSON form the Purchase constructor parses: the token also forms the
     * order id, the state is 0, it auto-renews, it is not yet acknowledged, and the purchase time
     * is now.
     */
    private fun purchase(token: String) = Purchase(
        """{"productId":"${IRBillingManager.SKU_YEARLY_ID}","purchaseToken":"$token","orderId":"GPA.$token","purchaseState":0,"autoRenewing":true,"acknowledged":false,"purchaseTime":${System.currentTimeMillis()}}""",
        ""
    )
}
