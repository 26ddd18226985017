/*
 * Exercises the Cards tab of the bottom navigation screen (fragment_id 5) against the test
 * server's card, book and account records. cardsTab opens the screen, waits until the card stack
 * has items, and runs the test's block with the decor view, the stack and the activity controller.
 * awaitFeed waits for the stack to hold exactly a given set of server cards. topCard maps the view
 * at the stack's top position back to the server card whose content it shows. The tests cover
 * rewinding a swipe and sharing, narrowing the feed by the following spinner and by a category
 * filter, and following a suggested writer, after which the seen cards reach the server when the
 * screen pauses.
 */
package co.oblatia.android.cards

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.texts
import co.oblatia.android.discover.viewWithText
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.server.CardRecord
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class CardsTabJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    /**
     * The block runs inside use, so the controller is closed as soon as the block returns or
     * throws.
     */
    private fun cardsTab(block: (View, CardStackView, ActivityController<BottomNavigationActivity>) -> Unit) {
        SessionManagerHelper.getInstance().networkLiveData.value = true
        val intent = Intent(app, BottomNavigationActivity::class.java).putExtra("fragment_id", 5)
        Robolectric.buildActivity(BottomNavigationActivity::class.java, intent).setup().use { c ->
            val root = c.get().window.decorView
            val stack = root.findViewById<CardStackView>(R.id.cardStackView)
            TestSupport.waitFor { root.layOut(); (stack.adapter?.itemCount ?: 0) > 0 }
            block(root, stack, c)
        }
    }

    /** Waits until the stack holds exactly [cards], the top one shown. */
    private fun awaitFeed(root: View, stack: CardStackView, cards: Collection<CardRecord>) {
        // topCard throws while the top view is missing or shows no server card's text, so it is
        // wrapped in runCatching and counts as false until the feed settles. Both the size and the
        // membership must hold: a stack of the right size still showing a card from the old feed
        // keeps the wait going.
        TestSupport.waitFor { root.layOut(); stack.adapter!!.itemCount == cards.size && runCatching { topCard(stack) in cards }.getOrDefault(false) }
        assertEquals(cards.size, stack.adapter!!.itemCount)
        assertTrue(topCard(stack).content, topCard(stack) in cards)
    }

    /**
     * Collects the texts under the top view and takes the first server card whose content is among
     * them. first throws if none matches, and two cards with equal content could not be told
     * apart.
     */
    private fun topCard(stack: CardStackView) =
        texts(stack.layoutManager!!.findViewByPosition((stack.layoutManager as CardStackLayoutManager).topPosition)!!)
            .let { shown -> server.cards.values.first { it.content in shown } }

    @Test
    fun rewindBringsBackTheSwipedCardAndShareGivesALinkAndCountsOnTheServer() {
        freshProcess()
        val me = signedIn(server, app)
        cardsTab { root, stack, _ ->
            val first = topCard(stack)
            stack.swipe()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); root.layOut()
            // After one swipe and a second of idling, a different card must be on top.
            assertTrue(topCard(stack) != first)
            // The rewind control; after a single layout, with no wait, the swiped card must be on
            // top again.
            tap(root.findViewById(R.id.reloadButtonCircle))
            root.layOut()
            assertEquals(first, topCard(stack))

            tap(root.findViewById(R.id.cardShare))
            // The server records shares under the account in me.sharedCards, and single below
            // requires exactly one.
            TestSupport.waitFor { me.sharedCards.isNotEmpty() }
            val shared = server.cards[me.sharedCards.single()]!!
            assertEquals(first.content, shared.content)
            val link = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
            // The chooser's EXTRA_TEXT link must carry the shared card's id in its
            // $share_req_value query parameter.
            assertEquals(shared.cardId.toString(), Uri.parse(link).getQueryParameter("\$share_req_value"))
        }
    }

    @Test
    fun followingShowsFollowedWritersCardsAndCategoryFiltersNarrowTheFeedUntilCleared() {
        freshProcess()
        val me = signedIn(server, app)
        // The account is made to follow writer 2, written while holding the server's lock as the
        // other direct writes to server records are.
        synchronized(server) { me.follows[2] = 1L }
        cardsTab { root, stack, _ ->
            val spinner = root.findViewById<Spinner>(R.id.spinnerFilter)
            // Spinner index 1 must narrow the feed to exactly the cards created by 2; index 0 must
            // bring back every server card.
            spinner.setSelection(1)
            awaitFeed(root, stack, server.cards.values.filter { it.createdBy == 2L })
            spinner.setSelection(0)
            awaitFeed(root, stack, server.cards.values.toList())

            tap(root.findViewById(R.id.cardsFliterIcon))
            root.layOut()
            tap(viewWithText(root, "Fiction")!!)
            tap(root.findViewById(R.id.card_filter_apply))
            // The "Fiction" choice is expected to keep only cards whose book has category_id 1.
            awaitFeed(root, stack, server.cards.values.filter { server.books[it.bookId]?.category_id == 1 })
            tap(root.findViewById(R.id.cardsFliterIcon))
            // Clearing from the reopened filter panel must restore every server card.
            tap(root.findViewById(R.id.card_filter_clear))
            awaitFeed(root, stack, server.cards.values.toList())
        }
    }

    @Test
    fun aSuggestedPersonIsFollowedAndTheCardsSeenReachTheServer() {
        freshProcess()
        val me = signedIn(server, app)
        cardsTab { root, stack, c ->
            root.findViewById<Spinner>(R.id.spinnerFilter).setSelection(1)
            // Lena Park's name may be on a card too: the test waits for her in the suggestions.
            val list = root.findViewById<RecyclerView>(R.id.follow_users_recyclerview)
            TestSupport.waitFor { root.layOut(); viewWithText(list, "Lena Park") != null }
            // The row is picked from the list's children currently attached, as the first whose
            // subtree holds the name.
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { viewWithText(it, "Lena Park") != null }
            tap(row.findViewById(R.id.followButton))
            // The follow is confirmed on the server's side: key 2 must appear in me.follows.
            TestSupport.waitFor { 2L in me.follows }
            assertTrue(me.follows.keys.toString(), 2L in me.follows)
            tap(root.findViewById(R.id.relative_following))
            // After switching to the following view, the feed must be exactly writer 2's cards.
            awaitFeed(root, stack, server.cards.values.filter { it.createdBy == 2L })

            val seen = topCard(stack)
            stack.swipe()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Pausing the activity is the step after which the swiped card is expected among the
            // cards the server has recorded as seen for this account's subject.
            c.pause()
            TestSupport.waitFor { seen.cardId in server.seenBySubject[me.subject].orEmpty() }
            assertTrue(seen.cardId in server.seenBySubject[me.subject].orEmpty())
        }
    }
}
