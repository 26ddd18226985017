/*
 * Tests the book overview screen's action icons against the test server. Removing a title from the
 * library and marking it finished change the server's record of the account. The share, playlist,
 * cards and new-card icons start their screens carrying the book's ids, and reading is sent to the
 * paywall for any book but the free daily one. onOverview starts the overview as a list row does,
 * waits for the server's details, drains any activity started while loading, then runs the check
 * before the activity closes. tapStarts returns the intent the tap started, or null.
 */
package co.oblatia.android.book

import android.content.Intent
import android.view.View
import co.oblatia.android.CardCreation.Ui.CardCreationMainActivity
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.AddToPlayListActivity
import co.oblatia.android.activity.BookCardsViewActivity
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.IRMainNagActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.UserAccount
import co.oblatia.server.LibraryEntry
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

@RunWith(RobolectricTestRunner::class)
class BookOverviewActionsTest {
    /**
     * A getter, so each access asks Robolectric for the current application rather than keeping
     * one from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    @Before
    fun newProcess() = freshProcess()

    /** Opens the overview of a title as a list row does, waits for the server's details, runs [check] and closes it. */
    private fun <T> onOverview(bookId: Long, objectId: String, check: (BookOverViewActivity) -> T): T {
        // The overview reads its book from this shared helper, so it must be set before the
        // activity is built.
        SessionManagerHelper.getInstance().intentExtraBookObj = BooksItem(bookId = bookId, objectId = objectId)
        return Robolectric.buildActivity(BookOverViewActivity::class.java).setup().use { c ->
            val overview = c.get()
            // Lays out the window on each poll until the contents header turns visible, the sign
            // that the server's details have arrived.
            TestSupport.waitFor { overview.window.decorView.layOut(); overview.findViewById<View>(R.id.contentsHeader)!!.visibility == View.VISIBLE }
            // Drains the intents queued while loading, so a later nextStartedActivity sees only
            // starts caused by the check.
            while (shadowOf(app).nextStartedActivity != null) continue
            check(overview)
        }
    }

    private fun tapStarts(overview: BookOverViewActivity, id: Int): Intent? {
        tap(overview.findViewById(id)!!)
        // peekNextStartedActivity leaves the intent queued, so the next line still takes it; null
        // is returned when nothing started within the bound of 3.
        TestSupport.waitFor(3) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun aTitleIsRemovedFromTheLibraryThenMarkedFinished() {
        val me = signedIn(server, app, "finish")
        // Written under the server's lock; the account's library on the server holds title 103 as
        // active.
        synchronized(server) { me.library[103L] = LibraryEntry(true, System.currentTimeMillis()) }
        // The local account also lists the title, so the overview treats it as already in the
        // library.
        UserAccountPrefsHelper.getInstance(app).updateUserAccountInPrefs(
            UserAccount(id = me.loginId, email = me.email, library = listOf(BooksItem(bookId = 103, objectId = "bk103")))
        )
        onOverview(103, "bk103") { overview ->
            tap(overview.findViewById(R.id.addRemoveFromLib)!!)
            // Removal keeps the server entry and marks it inactive, which is what lets the finish
            // step below turn it back on.
            TestSupport.waitFor { me.library[103L]?.active == false }
            assertEquals(false, me.library[103L]?.active)

            // Marking it finished puts it back in the library.
            tap(overview.findViewById(R.id.markAsFinishedIcon)!!)
            // Both changes are awaited together because finishing sets the progress flag and
            // reactivates the library entry.
            TestSupport.waitFor { me.progress[103L]?.finished == true && me.library[103L]?.active == true }
            assertTrue(me.progress[103L]?.finished == true)
            assertEquals(true, me.library[103L]?.active)
        }
    }

    @Test
    fun theOverviewsActionsOpenTheirScreensWithTheBook() {
        signedIn(server, app, "actions")
        onOverview(103, "bk103") { overview ->
            assertEquals(Intent.ACTION_CHOOSER, tapStarts(overview, R.id.bookShare)?.action)

            val addToList = tapStarts(overview, R.id.addToPlayList)!!
            assertEquals(AddToPlayListActivity::class.java.name, addToList.component?.className)
            assertEquals(103L, addToList.getLongExtra("extra_book_id", 0))
            assertEquals("bk103", addToList.getStringExtra("object_id"))

            val cards = tapStarts(overview, R.id.cardsActionIcon)!!
            assertEquals(BookCardsViewActivity::class.java.name, cards.component?.className)
            assertEquals(103L, cards.getLongExtra("selected_book_id", 0))

            val newCard = tapStarts(overview, R.id.createCard)!!
            assertEquals(CardCreationMainActivity::class.java.name, newCard.component?.className)
            // The card screen gets the book through the shared helper rather than an intent extra.
            assertEquals(103L, SessionManagerHelper.getInstance().intentExtraBookObj?.bookId)
        }
    }

    @Test
    fun anUnpaidReaderIsOfferedTheSubscriptionForAnyBookButTodaysFreeOne() {
        signedIn(server, app, "unpaid")
        // Title 103 is not free, so an unsubscribed reader's tap on read opens the paywall.
        val locked = onOverview(103, "bk103") { tapStarts(it, R.id.readActionIcon) }
        assertEquals(IRMainNagActivity::class.java.name, locked?.component?.className)
        // Title 101 is the free daily book, so the same tap leads anywhere but the paywall.
        val free = onOverview(101, "bk101") { tapStarts(it, R.id.readActionIcon) }
        assertFalse(IRMainNagActivity::class.java.name == free?.component?.className)
    }
}
