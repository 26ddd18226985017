/*
 * Walks through one book's cards in the card stack and then on to another book's cards. The number
 * of cards the test server holds for book 101 is used twice: it is sent as the cards_count extra,
 * and it is the number of swipes made. After that many swipes the stack should be used up and show
 * a "Next book in" countdown. Tapping the next-book button must then bring up a card of some other
 * book. The activity controller is closed by use when the block ends.
 */
package co.oblatia.android.cards

import android.content.Intent
import android.view.View
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BookCardsViewActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.texts
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.utils.AppConstants
import com.yuyakaido.android.cardstackview.CardStackView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookCardsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aBooksCardsThenTheNextBooksCards() {
        val server = TestSupport.startApp()
        // If the server held no cards for book 101, count would be zero and the swipe loop below
        // would do nothing.
        val count = server.cards.values.count { it.bookId == 101L }
        SessionManagerHelper.getInstance().networkLiveData.value = true
        // The extras the book overview's cards button sends.
        val intent = Intent(app, BookCardsViewActivity::class.java)
            .putExtra("cards_count", count).putExtra("selected_book_id", 101L).putExtra("object_id", "bk101-${System.nanoTime()}")
            .putExtra("extra_source", AppConstants.FROM_BOOK_OVERVIEW)
        Robolectric.buildActivity(BookCardsViewActivity::class.java, intent).setup().use { c ->
            val root = c.get().window.decorView
            val stack = root.findViewById<CardStackView>(R.id.cardStackView)
            TestSupport.waitFor { root.layOut(); texts(stack).any { it.startsWith("Nobody in the village") } }
            assertTrue(texts(stack).toString(), texts(stack).any { it.startsWith("Nobody in the village") })
            // After each swipe the main looper is idled for a simulated second so the swipe
            // animation can run out. The view is then laid out again before the next swipe.
            repeat(count) { stack.swipe(); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); root.layOut() }
            assertTrue(texts(root).toString(), texts(root).any { it.startsWith("Next book in") })
            tap(root.findViewById(R.id.nextBookProgressBtn))
            // The next book with cards (the countdown may have moved on by itself as well).
            val others = server.cards.values.filter { it.bookId != 101L }.map { it.content }
            TestSupport.waitFor { root.layOut(); texts(stack).any { it in others } }
            assertTrue(texts(stack).toString(), texts(stack).any { it in others })
        }
    }
}
