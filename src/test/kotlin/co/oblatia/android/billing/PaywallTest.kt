/*
 * Checks the subscription paywall and reading access for a newly created reader against the server
 * the test class starts. Before each test the prefs helper and the billing manager are reset.
 * After each test the Billing client's test purchases are cleared, so no test sees another's
 * purchases. A reader is signed up through the repository, and books are fetched from the server's
 * catalogue. The paywall's restore link is then tapped to see whether a stored purchase gets the
 * server's approval.
 */
package co.oblatia.android.billing

import android.view.View
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.activity.IRMainNagActivity
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.BookRepository
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.AppUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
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

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    /** A new process: no earlier test's account in the prefs helper, nor its billing manager. */
    @Before
    fun newProcess() {
        freshProcess()
        IRBillingManager.getInstance(app).clear()
    }

    @After
    fun clearPurchases() = BillingClient.clearPurchasesForTest()

    private fun signUp(): String {
        val email = "paywall-${System.nanoTime()}@test.example"
        // runBlocking waits for the suspend call, so the account exists before the test goes on.
        val result = runBlocking { SessionAccountRepository().createAccount(email, "password1", "Pay", "Wall") }
        assertTrue(result is IRNetworkResult.Success)
        return email
    }

    private fun book(daily: Boolean): BooksItem {
        // first throws if no such non-Google book exists, so these tests need both a daily pick
        // and a paid book in the catalogue.
        val entry = server.catalogue.books.first { it.daily_pick == daily && !it.is_google_book }
        val result = runBlocking { BookRepository().getBookData(app, entry.object_id) }
        // The cast expects a Success whose body is a BooksItem, and any other outcome fails the
        // test there.
        return (result as IRNetworkResult.Success).response.body() as BooksItem
    }

    /** Opens the paywall and taps the restore link of the layout it shows. */
    private fun restoreFromPaywall(): IRMainNagActivity {
        val nag = Robolectric.buildActivity(IRMainNagActivity::class.java).setup().get()
        // A condition that never holds makes this wait run out its whole allowance, which gives
        // the paywall time to settle.
        TestSupport.waitFor(3) { false }
        // Which layout variant shows, and which restore id it uses, is not fixed, so every pairing
        // is tried and the first visible view is taken.
        val restore = listOf(R.id.restorePurchase0, R.id.restorePurchase)
            .flatMap { id -> listOf(R.id.mainNagLayoutVariant0, R.id.mainNagLayoutVariant1, R.id.mainNagLayoutVariant2).mapNotNull { nag.findViewById<View>(it)?.findViewById<View>(id) } }
            .first { it.isShown }
        // performClick returns true only if a click listener ran, so this also checks that the
        // link is wired.
        assertTrue(restore.performClick())
        return nag
    }

    @Test
    fun unpaidReaderIsGatedAndRestoreFindsNothing() {
        signUp()
        val billing = IRBillingManager.getInstance(app)
        val paid = book(daily = false)
        val daily = book(daily = true)
        // Daily picks stay open to an unsubscribed reader, while other books are closed to both
        // reading and listening.
        assertFalse(billing.isSubscribedUser)
        assertFalse(AppUtils.canAccessRead(app, paid))
        assertFalse(AppUtils.canAccessListen(app, paid))
        assertTrue(AppUtils.canAccessRead(app, daily))
        assertTrue(AppUtils.canAccessListen(app, daily))

        val nag = restoreFromPaywall()
        // The restore runs in the background, so the test waits out the allowance before checking
        // that the paywall stayed open.
        TestSupport.waitFor(5) { false }
        assertFalse(nag.isFinishing)
        assertFalse(billing.isSubscribedUser)
        assertFalse(AppUtils.canAccessRead(app, paid))
    }

    @Test
    fun purchaseTheServerRefusesOpensNothing() {
        val email = signUp()
        IRBillingManager.getInstance(app)
        TestSupport.waitFor(2) { false }
        // This token is not in acceptedPurchaseTokens, so the server is expected to refuse it.
        BillingClient.addPurchaseForTest(BillingClient.ProductType.SUBS, purchase("refused-${System.nanoTime()}"))
        val nag = restoreFromPaywall()
        TestSupport.waitFor(5) { false }
        assertFalse(nag.isFinishing)
        // An expiration still at 0 shows that the server granted no subscription.
        assertEquals(0L, server.accounts.values.first { it.email == email }.expiration)
        assertFalse(IRBillingManager.getInstance(app).isSubscribedUser)
        assertFalse(AppUtils.canAccessRead(app, book(daily = false)))
    }

    @Test
    fun restoredPurchaseAcceptedByTheServerOpensReading() {
        val email = signUp()
        val token = "token-${System.nanoTime()}"
        // Listing the token in acceptedPurchaseTokens is what lets the server accept this
        // purchase.
        server.acceptedPurchaseTokens.add(token)
        BillingClient.addPurchaseForTest(BillingClient.ProductType.SUBS, purchase(token))
        val nag = restoreFromPaywall()
        // The paywall finishing itself is the sign that the restore succeeded.
        TestSupport.waitFor { nag.isFinishing }
        // expiration is multiplied by 1000 before it is compared with the millisecond clock, so it
        // must lie in the future.
        assertTrue(server.accounts.values.first { it.email == email }.expiration * 1000 > System.currentTimeMillis())
        assertTrue(IRBillingManager.getInstance(app).isSubscribedUser)
        assertTrue(AppUtils.canAccessRead(app, book(daily = false)))
        assertTrue(nag.isFinishing)
    }

    /**
     * The purchase JSON carries the yearly product id and the given token, with an orderId built
     * from the same token. The token is what lets the server accept one purchase and refuse
     * another.
     */
    private fun purchase(token: String) = Purchase(
        """{"productId":"${IRBillingManager.SKU_YEARLY_ID}","purchaseToken":"$token","orderId":"GPA.$token","purchaseState":0,"autoRenewing":true,"acknowledged":true,"purchaseTime":${System.currentTimeMillis()}}""",
        ""
    )
}
