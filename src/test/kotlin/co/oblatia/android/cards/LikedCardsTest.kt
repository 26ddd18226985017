/*
 * Checks the liked-cards pager for book 101: its layout, sharing a liked card, and deleting one.
 * The account is given two liked cards on the server, 201 and 202. The local table is then
 * refilled from the server's liked-cards response, as after a log-in, so the screen has both to
 * show. The test checks that the second page sits 20 px past the first, shares the current card
 * and matches its link to the recorded share. It then deletes through the confirmation dialog and
 * waits until the server holds one liked card.
 */
package co.oblatia.android.cards

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.LikedCardsViewPagerActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.texts
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.repository.CardsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LikedCardsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    @Test
    fun likedCardIsSharedWithALinkThenDeletedFromTheScreenAndTheServer() {
        freshProcess()
        val me = signedIn(server, app)
        // Card ids 201 and 202 are added under the server's lock; the delete below must bring this
        // count of two down to one.
        synchronized(server) { me.likedCards[201] = 1L; me.likedCards[202] = 2L }
        // As after a log-in: the server's liked cards are kept in the local table.
        runBlocking(Dispatchers.IO) {
            val liked = IRServiceProvider.bookService.getUserCardsInfo().body()!!
            // deleteTableData runs first, so the table holds only the server's liked cards.
            CardsRepository(app).apply { deleteTableData(); insertCardsInLocal(liked.bookCards) }
        }
        SessionManagerHelper.getInstance().networkLiveData.value = true

        val intent = Intent(app, LikedCardsViewPagerActivity::class.java).putExtra("selected_book_id", 101L)
        Robolectric.buildActivity(LikedCardsViewPagerActivity::class.java, intent).setup().use { c ->
            val root = c.get().window.decorView
            TestSupport.waitFor { root.layOut(); "The Lantern Keeper" in texts(root) }
            val shown = texts(root)
            // Either of two card texts may be on the current page, and both are accepted.
            assertTrue(shown.toString(), shown.any { it.startsWith("The keeper rowed out alone") } || shown.any { it.startsWith("Nobody in the village") })
            // The book's next card peeks in beside the current one, a margin (20 px) apart.
            val pager = root.findViewById<ViewPager2>(R.id.eachBookCardsViewPager)
            // ViewPager2 keeps its pages in a RecyclerView that is its first child.
            val pages = pager.getChildAt(0) as RecyclerView
            val current = pages.findViewHolderForAdapterPosition(0)!!.itemView
            val next = pages.findViewHolderForAdapterPosition(1)!!.itemView
            // The gap is measured from the current page's right edge to the next page's shown left
            // edge. For example, with current.right at 1000 and next.left plus translationX at
            // 1020, the gap is 20. The second check keeps that left edge inside the pager, so part
            // of the next page shows.
            assertEquals(20f, next.left + next.translationX - current.right)
            assertTrue(next.left + next.translationX < pager.width)
            tap(root.findViewById(R.id.cardShare))
            TestSupport.waitFor { me.sharedCards.isNotEmpty() }
            val shared = me.sharedCards.single()
            // The shared card must be one of the account's liked cards.
            assertTrue(shared in me.likedCards)
            val link = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
            assertEquals(shared.toString(), Uri.parse(link).getQueryParameter("\$share_req_value"))

            val page = root.findViewById<View>(R.id.cardDelete)
            tap(page)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // The delete is confirmed through the deleteBtn view of the latest alert dialog.
            dialog.findViewById<View>(R.id.deleteBtn).performClick()
            // Waits for the server's liked cards to drop from two to one.
            TestSupport.waitFor { me.likedCards.size == 1 }
            assertEquals(1, me.likedCards.size)
        }
    }
}
