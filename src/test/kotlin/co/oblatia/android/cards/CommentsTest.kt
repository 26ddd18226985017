/*
 * Checks comments on a card against the test server. The first test creates a fresh account
 * through SessionAccountRepository and fetches a book's cards through CardsRepository. It then
 * opens the comments screen for the first card, posts a comment, and likes and unlikes it with the
 * heart in its row, checking each step in the server's comment record. The second test puts a
 * comment by the signed-in user straight into the server's records and opens the profile tab of
 * the bottom navigation screen. There it finds the comment under the profile's fourth tab, deletes
 * it through the row's popup menu, and waits for the server to drop it.
 */
package co.oblatia.android.cards

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.viewWithText
import co.oblatia.android.fragment.CommonProfileFragment
import co.oblatia.server.CommentRecord
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertFalse
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.CommentsActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.CardsRepository
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.AppConstants
import kotlinx.coroutines.runBlocking
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    @Test
    fun writtenCommentReachesTheServerAndCanBeLikedAndUnliked() {
        // System.nanoTime() gives each run a new address.
        val email = "comments-${System.nanoTime()}@test.example"
        assertTrue(runBlocking { SessionAccountRepository().createAccount(email, "password1", "Comment", "Writer") } is IRNetworkResult.Success)
        val me = server.accounts.values.first { it.email == email }
        val bookId = server.cards.values.first().bookId
        // The cast to IRNetworkResult.Success throws if the request did not succeed, ending the
        // test there.
        val cards = (runBlocking { CardsRepository(app).getCardData(bookId, "") } as IRNetworkResult.Success).response.body() as BookCardsResponse
        val card = cards.bookCards.first().cards.first()
        // The device is online, as the connectivity monitor reports it.
        SessionManagerHelper.getInstance().networkLiveData.value = true

        // As the cards screens open the comments of the card on top.
        val intent = Intent(app, CommentsActivity::class.java)
            .putExtra("last_viewed_card_id", card.cardId.toString())
            .putExtra("last_viewed_card", card)
            .putExtra(AppConstants.INTENT_EXTRA_IS_FROM_NOTIFICATION, false)
        val screen = Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.textTypeComment).setText("A line worth keeping")
        screen.findViewById<TextView>(R.id.postText).performClick()
        // Waits until the server has stored a comment created by this account.
        TestSupport.waitFor { server.comments.values.any { it.createdBy == me.loginId } }

        // single requires that this account wrote exactly one comment.
        val comment = server.comments.values.single { it.createdBy == me.loginId }
        assertEquals(card.cardId, comment.cardId)
        assertEquals("A line worth keeping", comment.content)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_comments)
        // The list having rows and the input being empty again together mark the post as finished
        // on screen.
        TestSupport.waitFor { list.adapter!!.itemCount > 0 && screen.findViewById<EditText>(R.id.textTypeComment).text.isEmpty() }
        // measure(0, 0) and a fixed 1080 by 1920 layout make the RecyclerView attach child rows
        // that can be searched.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // The row is the first attached child whose userComments text is the posted comment.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { r -> r.findViewById<TextView?>(R.id.userComments)?.text?.toString() == "A line worth keeping" }
        // The app debounces taps against the time since boot, which on a device is well past that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        row.findViewById<android.view.View>(R.id.comments_heart_like).performClick()
        // comment is the server's own record, so likedBy is read live and both waits see the
        // change without another fetch.
        TestSupport.waitFor { me.loginId in comment.likedBy }
        assertTrue(me.loginId in comment.likedBy)
        list.layout(0, 0, 1080, 1920)
        // The second tap on the same heart must remove the like again.
        tap(row.findViewById(R.id.comments_heart_like))
        TestSupport.waitFor { me.loginId !in comment.likedBy }
        assertFalse(me.loginId in comment.likedBy)
    }

    @Test
    fun ownCommentDeletedFromTheProfileIsGoneFromTheServer() {
        freshProcess()
        val me = signedIn(server, app, "commenter")
        // The login id is appended so the handle differs between accounts.
        me.userhandle = "commenter${me.loginId}"
        val card = server.cards.values.first()
        val comment = synchronized(server) {
            // The comment is stored under a fresh server id with the current time, while holding
            // the server's lock.
            CommentRecord(server.newId(), card.cardId, "Worth a second look", me.loginId, System.currentTimeMillis()).also { server.comments[it.id] = it }
        }
        SessionManagerHelper.getInstance().networkLiveData.value = true
        // fragment_id 4 is the tab this test expects to show a CommonProfileFragment.
        val intent = Intent(app, BottomNavigationActivity::class.java).putExtra("fragment_id", 4)
        Robolectric.buildActivity(BottomNavigationActivity::class.java, intent).setup().use { c ->
            val window = c.get().window.decorView
            // The block is never true, so the wait only lets the screen load, laying it out on
            // each check, up to its limit.
            TestSupport.waitFor(3) { window.layOut(); false }
            // The profile on top, as the user sees it.
            val root = c.get().supportFragmentManager.fragments.filterIsInstance<CommonProfileFragment>().last().requireView()
            // getTabAt(3) is the fourth tab, the one where the test expects its comment.
            tap(root.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.view)
            var row: View? = null
            TestSupport.waitFor { window.layOut(); row = viewWithText(root, comment.content); row != null }
            // Climbs from the comment's text view through its parents until one holds the delete
            // icon, which marks the comment's row.
            while (row!!.findViewById<View?>(R.id.moreIconCommentsDelete) == null) row = row!!.parent as View
            tap(row!!.findViewById(R.id.moreIconCommentsDelete))
            val popup = shadowOf(app).latestPopupWindow.contentView
            // The popup's content is either the ListView itself or a container whose first child
            // is the ListView; the cast handles both.
            val menu = popup as? ListView ?: (popup as ViewGroup).getChildAt(0) as ListView
            // Position 0 chooses the first entry of the popup menu.
            menu.performItemClick(null, 0, 0)
            TestSupport.waitFor { comment.id !in server.comments }
            assertFalse(comment.id in server.comments)
        }
    }
}
