/*
 * Runs the profile card screens against the in-process test server: one test deletes some of the
 * reader's own cards from the full created-cards list, the other opens a card from a like
 * notification, then likes and shares it. Each test resets process state, starts the server, signs
 * a reader in, seeds or picks server records under the server's lock, and then drives the screens
 * by view ids. Outcomes are checked on both sides: records in the server's maps and what the
 * screen shows. Polling waits sit between each tap and the checks on its result, because the
 * screens reach the server off the main thread.
 */
package co.oblatia.android.profile

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.profilecreation.NotificationCardActivity
import co.oblatia.android.profilecreation.ProfileCardsActivity
import co.oblatia.android.utils.AppConstants
import co.oblatia.server.CardRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileCardsTest {
    /**
     * The Robolectric application, used as the context for intents and the sign-in.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun ownCardsPickedInTheFullListAreDeletedOnTheServer() {
        freshProcess()
        val server = TestSupport.startApp()
        val me = signedIn(server, app, "cardowner")
        // Every read and write of the server's maps in these tests holds the server's lock. The
        // new cards reuse the book id of the first seeded card.
        val mine = synchronized(server) {
            val bookId = server.cards.values.first().bookId
            // Three cards by this reader: the first should survive, and the two whose text names
            // them "gone" are picked for deletion.
            listOf("First kept line", "Second gone line", "Third gone line").map { text ->
                CardRecord(server.newId(), bookId, me.loginId, "Quotes", "A book", text, "#112233", "#445566")
                    .also { server.cards[it.cardId] = it }
            }
        }
        // Marks the network as up before the screen opens, so any code reading this value sees a
        // connection.
        SessionManagerHelper.getInstance().networkLiveData.value = true

        // As the created-cards tab's "view all" opens the list.
        val intent = Intent(app, ProfileCardsActivity::class.java)
            .putExtra("selected_category", AppConstants.CREATED_CARDS)
            .putExtra("ProfileData", profileDataPref(login_id = me.loginId))
        Robolectric.buildActivity(ProfileCardsActivity::class.java, intent).setup().use { screen ->
            val activity = screen.get()
            val list = activity.findViewById<RecyclerView>(R.id.cardsSeeAllListView)
            // The list should hold exactly the three cards made above, since they are the only
            // ones created by this login.
            TestSupport.waitFor { list.adapter?.itemCount == 3 }
            assertEquals(3, list.adapter!!.itemCount)
            // Moves the paused main looper's clock on by a second and runs what falls due, so the
            // tap comes after the list has settled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Puts the list into selection mode before rows are picked.
            activity.findViewById<View>(R.id.selectCards).performClick()
            // Without a measure and layout pass the RecyclerView makes no child rows and
            // childCount stays 0. measure(0, 0) passes UNSPECIFIED specs, and the 5000-pixel
            // height leaves room for all three rows.
            list.measure(0, 0); list.layout(0, 0, 1080, 5000)
            for (text in listOf("Second gone line", "Third gone line")) {
                // Rows are found by their text rather than by position, so the order the server
                // returns does not matter.
                val row = (0 until list.childCount).map { list.getChildAt(it) }
                    .first { it.findViewById<TextView>(R.id.cardContentText).text.toString() == text }
                row.findViewById<View>(R.id.ll_cardsRoot).performClick()
                // Idles between taps so each selection is handled before the next row is clicked.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            }
            // Delete asks for confirmation in a dialog, and the dialog's delete button sends the
            // request.
            activity.findViewById<View>(R.id.cardDeleteBtn).performClick()
            (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.deleteBtn).performClick()
            // Done once only one card by this login is left on the server.
            TestSupport.waitFor { synchronized(server) { server.cards.values.count { it.createdBy == me.loginId } } == 1 }

            // The card left is the first one, which shows that only the picked cards were deleted.
            assertEquals(listOf(mine[0].cardId), synchronized(server) { server.cards.values.filter { it.createdBy == me.loginId }.map { it.cardId } })
            // The screen then drops the deleted rows, going from 3 to 1.
            TestSupport.waitFor { list.adapter?.itemCount == 1 }
            assertEquals(1, list.adapter!!.itemCount)
        }
    }

    @Test
    fun aLikedCardsNotificationOpensTheCardWhichCanBeLikedAndShared() {
        freshProcess()
        val server = TestSupport.startApp()
        val me = signedIn(server, app, "cardfan")
        // Any seeded card will do: the test only needs its id and content.
        val card = synchronized(server) { server.cards.values.first() }

        // As a LIKE push message's tap opens it.
        val intent = Intent(app, NotificationCardActivity::class.java)
            .putExtra("cardNotificationId", card.cardId.toString()).putExtra("NotificationType", "LIKE")
        Robolectric.buildActivity(NotificationCardActivity::class.java, intent).setup().use { screen ->
            val activity = screen.get()
            // The card is fetched by the id passed as a string in the extra, so its content
            // appears only after the server answers.
            TestSupport.waitFor { activity.findViewById<TextView>(R.id.cardContentText).text.toString() == card.content }
            assertEquals(card.content, activity.findViewById<TextView>(R.id.cardContentText).text.toString())

            activity.findViewById<View>(R.id.heart_icon).performClick()
            // A like is recorded in the reader's likedCards map, keyed by card id.
            TestSupport.waitFor { synchronized(server) { me.likedCards.containsKey(card.cardId) } }
            assertTrue(synchronized(server) { me.likedCards.containsKey(card.cardId) })

            // Sharing offers a link to the card and counts the share on the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            activity.findViewById<View>(R.id.share_icon).performClick()
            // The share counter on the server record goes from 0 to 1.
            TestSupport.waitFor { synchronized(server) { card.shares } == 1 }
            // The share opens a chooser, and the link sits in the text of the intent it wraps.
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val link = Uri.parse(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
            // The dollar sign is escaped so Kotlin reads it as a literal character, not a string
            // template. The query parameter must carry the card's id.
            assertEquals(card.cardId.toString(), link.getQueryParameter("\$share_req_value"))
            assertEquals(1, synchronized(server) { card.shares })
        }
    }
}
