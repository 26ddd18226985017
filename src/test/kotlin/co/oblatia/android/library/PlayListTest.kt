/*
 * Drives the playlist screens end to end in Robolectric against the server that
 * TestSupport.startApp returns. Each test starts from freshProcess and signedIn, makes a list with
 * ownList, then builds an activity from an Intent. It taps views found by text or id and waits for
 * a condition. It then asserts on the server's own records, the account preferences or the starts
 * Robolectric recorded. onOverview is the shared way in for the tests that act on an already
 * loaded list overview.
 */
package co.oblatia.android.library

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.AddTitlesActivity
import co.oblatia.android.activity.AddToPlayListActivity
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.texts
import co.oblatia.android.discover.viewWithText
import co.oblatia.android.helper.UserAccountPrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayListTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance of this class for each test method, so startApp is called once
     * per test and each test reaches the server through this field.
     */
    private val server = TestSupport.startApp()

    /** Opens the list's overview as a list row does, waits for its titles and runs [check]. */
    private fun onOverview(listId: Long, check: (PlayListOverviewActivity, View) -> Unit) =
        Robolectric.buildActivity(PlayListOverviewActivity::class.java, overviewIntent(app, listId)).setup().use { c ->
            val root = c.get().window.decorView
            // The header may come with the list's data, before the title rows (and the icons that need them).
            val titles = c.get().findViewById<RecyclerView>(R.id.titlesRecyclerview)
            TestSupport.waitFor { root.layOut(); "Titles in this list" in texts(root) && titles.childCount > 0 }
            check(c.get(), root)
        }

    @Test
    fun aBookGoesIntoTheListPickedForIt() {
        freshProcess()
        val me = signedIn(server, app)
        // The list already holds book 101, so after the pick the expected keys are 101 then 103,
        // with the new book after the old one.
        val list = ownList(server, me, "Walks", 101)
        // As the book overview starts it for "add to list".
        val intent = Intent(app, AddToPlayListActivity::class.java).putExtra("extra_book_id", 103L)
            .putExtra("object_id", "bk103").putExtra("title", "How Rivers Think").putExtra("author", "")
        Robolectric.buildActivity(AddToPlayListActivity::class.java, intent).setup().use { c ->
            val root = c.get().window.decorView
            TestSupport.waitFor { root.layOut(); "Walks" in texts(root) }
            tap(viewWithText(root, "Walks")!!)
            // The test expects the screen to finish once a list is picked; the server's books are
            // read only after that.
            TestSupport.waitFor { c.get().isFinishing }
            assertEquals(listOf(101L, 103L), list.books.keys.toList())
        }
    }

    @Test
    fun aTrendingTitleIsAddedToTheList() {
        freshProcess()
        val me = signedIn(server, app)
        // Made empty so the single key 103 checked below can only come from the tap on the add
        // icon.
        val list = ownList(server, me, "Later")
        val intent = overviewIntent(app, list.listId).setClass(app, AddTitlesActivity::class.java)
        Robolectric.buildActivity(AddTitlesActivity::class.java, intent).setup().use { c ->
            val root = c.get().window.decorView
            TestSupport.waitFor { root.layOut(); "Trending Titles" in texts(root) }
            tap(viewWithText(root, "Trending Titles")!!)
            TestSupport.waitFor { root.layOut(); "How Rivers Think" in texts(root) }
            // Walks up from the title's text view through its parents to the first one that holds
            // the add icon, which is the title's row. The sequence ends when a parent is not a
            // View, and first throws if no ancestor has the icon.
            val row = generateSequence(viewWithText(root, "How Rivers Think")) { it.parent as? View }
                .first { it.findViewById<View>(R.id.addToListIcon) != null }
            tap(row.findViewById(R.id.addToListIcon))
            TestSupport.waitFor { list.books.isNotEmpty() }
            assertEquals(listOf(103L), list.books.keys.toList())
        }
    }

    @Test
    fun deletingTheListRemovesItFromTheServer() {
        freshProcess()
        val me = signedIn(server, app)
        val list = ownList(server, me, "Old", 104)
        onOverview(list.listId) { overview, root ->
            tap(overview.findViewById(R.id.playListMoreOptions))
            // Laid out again after the menu tap so the Delete list item can be found by its text.
            root.layOut()
            tap(viewWithText(root, "Delete list")!!)
            TestSupport.waitFor { overview.isFinishing }
            // The list id must be gone from the server's own map, not just from the screen.
            assertFalse(server.lists.containsKey(list.listId))
        }
    }

    @Test
    fun anotherReadersListIsLikedThenMarkedFinished() {
        freshProcess()
        val owner = signedIn(server, app, "owner")
        // Signed in last, this account is the reader whose likes and progress are checked, while
        // the list below belongs to owner.
        val me = signedIn(server, app)
        val list = ownList(server, owner, "Their picks", 102)
        onOverview(list.listId) { overview, root ->
            tap(overview.findViewById(R.id.playListLikeUnlike))
            // Waits for the like to reach this account's likedLists on the server before asserting
            // it.
            TestSupport.waitFor { list.listId in me.likedLists }
            assertTrue(list.listId in me.likedLists)

            tap(overview.findViewById(R.id.playListMoreOptions))
            root.layOut()
            tap(viewWithText(root, "Mark as finished")!!)
            // Progress is kept per list id; a missing entry gives null and keeps the wait going.
            TestSupport.waitFor { me.listProgress[list.listId]?.finished == true }
            assertTrue(me.listProgress[list.listId]?.finished == true)
        }
    }

    @Test
    fun theListIsSharedAndADownloadWithoutASubscriptionIsRefused() {
        freshProcess()
        val me = signedIn(server, app)
        val list = ownList(server, me, "Trip", 103)
        onOverview(list.listId) { overview, root ->
            tap(overview.findViewById(R.id.playListShare))
            // peek leaves the started Intent queued, so the nextStartedActivity call below still
            // reads the same one.
            TestSupport.waitFor { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity?.action)

            // No wait follows this tap: the refusal toast is expected as a direct result of it.
            tap(overview.findViewById(R.id.addRemoveListDownload))
            assertEquals("Your subscription has expired", ShadowToast.getTextOfLatestToast())
            // The refusal must also leave the list out of the downloads kept in the account
            // preferences.
            assertFalse(UserAccountPrefsHelper.getInstance(app).isListIsInDownloads(list.listId))
        }
    }
}
