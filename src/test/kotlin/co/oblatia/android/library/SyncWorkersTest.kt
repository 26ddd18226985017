/*
 * Checks that the two sync steps run after a log-in leave the server's playlists and per-book
 * progress in the account preferences. The test writes library entries and progress records
 * straight into the server account and makes a list. It then calls syncUser and waits for the
 * stored account library to hold book 102. Only then does it ask AccountFragViewModel to sync
 * books and cards. Everything is read back through UserAccountPrefsHelper.
 */
package co.oblatia.android.library

import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.server.LibraryEntry
import co.oblatia.server.ProgressRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncWorkersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    @Test
    fun afterTheSyncTheAppHoldsTheServersListsAndBookProgress() {
        freshProcess()
        val me = signedIn(server, app)
        val prefs = UserAccountPrefsHelper.getInstance(app)
        val now = System.currentTimeMillis()
        // Seeded under the server's lock before any sync runs.
        synchronized(server) {
            me.library[102L] = LibraryEntry(true, now)
            // The record's fraction 0.5 is expected back as a read progress of 50.
            me.progress[102L] = ProgressRecord(
                """[{"BookProgress":0.5,"BookProgressType":"Read","last_content_id":"","BookContentsProgress":[]}]""",
                false, "web", "web", now, now
            )
            // A title listened to on another device, with its tracks' progress.
            me.library[101L] = LibraryEntry(true, now)
            // The fraction 0.25 is expected back as a listen progress of 25, and track bk101_1's
            // completed_percent of 60 as 60.
            me.progress[101L] = ProgressRecord(
                """[{"BookProgress":0.25,"BookProgressType":"Listened","last_content_id":"bk101_1","BookContentsProgress":[{"content_id":"bk101_1","completed_percent":60,"total_percent":30}]}]""",
                false, "web", "web", now, now
            )
        }
        val list = ownList(server, me, "Made on the web", 103)
        // As after a log-in: the account (with its library) is synced, then the books, cards, progress and lists.
        BookMoreOptionsHelper.getInstance(app).syncUser()
        // The second sync starts only after the first has stored the library, in the order the
        // log-in uses.
        TestSupport.waitFor { prefs.userAccount?.library?.any { it.bookId == 102L } == true }
        AccountFragViewModel(app).requestForSyncBooksAndCards()

        TestSupport.waitFor { prefs.getUserPlayLists().any { it.listId == list.listId } && prefs.getProgressForLibBook("bk102") != null }
        assertTrue(prefs.getUserPlayLists().any { it.listId == list.listId && it.listName == "Made on the web" })
        assertEquals(50f, prefs.getProgressForLibBook("bk102")!!.readProgress)
        // bk101's progress gets its own wait, since the wait above covers only bk102 and the list.
        TestSupport.waitFor { prefs.getProgressForLibBook("bk101") != null }
        assertEquals(25f, prefs.getProgressForLibBook("bk101")!!.listenProgress)
        assertEquals(60f, prefs.getProgressForLibBook("bk101")!!.tracksWithProgress["bk101_1"]?.completedPercent)
    }
}
