/*
 * Signs up through IRServiceProvider, then makes one call through each of its other services. It
 * checks that eight of the resulting requests appear in the server's signedInCalls, the calls it
 * recorded with the session. The assertion message names the missing path and lists every recorded
 * call.
 */
package co.oblatia.android.network

import co.oblatia.android.TestSupport
import co.oblatia.android.network.service.IRServiceProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IRNetworkClientTest {
    @Test
    fun everyServiceSendsTheSessionCookieThatTheServerSet() {
        val server = TestSupport.startApp()
        runBlocking {
            // nanoTime puts a new address in each run, so the sign-up creates a new account and
            // must answer 200 before the later calls are made.
            val signUp = IRServiceProvider.userAccountService.createAccount("cookie-${System.nanoTime()}@example.com", "secret1", "Ada", "Reader")
            assertEquals(200, signUp.code())
            IRServiceProvider.userAccountService.getUser()
            IRServiceProvider.appService.getSupportEmailsList()
            IRServiceProvider.discoverService.getDiscoverPage(10, 0)
            IRServiceProvider.bookService.getUserInfo()
            IRServiceProvider.cardService.getTagsData()
            IRServiceProvider.cardsCommentsService.getAllCommentsUserResponse()
            IRServiceProvider.searchService.getRecentlyReadBooks(10, 0)
            IRServiceProvider.playListService.getListForUser(10, 0)
            IRServiceProvider.feedBackEmailService.sendFeedBackEmail("ada@example.com", "Feedback", "Hello")
        }
        // Copied with toList so the checks and the failure message work on one fixed snapshot.
        val calls = server.signedInCalls.toList()
        for (path in listOf("GET /user", "GET /email", "GET /discover/home", "GET /user/cards/tags", "GET /comments",
                "GET /user/recent", "GET /user/list", "POST /feedback/email")) {
            assertTrue("$path without the session: $calls", path in calls)
        }
    }
}
