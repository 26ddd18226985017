/*
 * Robolectric tests of search results and of the recently-read tab, run against the server that
 * TestSupport.startApp returns. search opens home, waits for Discover, taps its search icon, waits
 * until SearchFragment is the active fragment and submits the query there. searchAndTap builds on
 * search: it switches to a result tab, taps a row and returns the intent that tap started. The
 * tests then build that activity from the intent to check what it loads. Tests that need an
 * account call freshProcess after the server starts and before signedIn.
 */
package co.oblatia.android.discover

import android.view.View
import androidx.appcompat.widget.SearchView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.fragment.SearchFragment
import co.oblatia.android.helper.SessionManagerHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.AddTitlesActivity
import co.oblatia.android.activity.SelectedCategoryActivity
import co.oblatia.android.library.overviewIntent
import co.oblatia.android.library.ownList
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Test
    fun searchingATitleOfTheCatalogueFindsItAndOpensIt() {
        TestSupport.startApp()
        search("rivers") { root ->
            TestSupport.waitFor { root.layOut(); "How Rivers Think" in texts(root) }
            root.layOut()
            val shown = texts(root)
            // The absent title checks that the results are narrowed by the query and are not the
            // whole catalogue.
            assertTrue(shown.toString(), "How Rivers Think" in shown && "The Lantern Keeper" !in shown)

            tap(viewWithText(root, "How Rivers Think")!!)
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(BookOverViewActivity::class.java.name, started?.component?.className)
            // How Rivers Think is book 103, and it reaches the overview through
            // SessionManagerHelper.
            assertEquals(103L, SessionManagerHelper.getInstance().intentExtraBookObj?.bookId)
        }
    }

    /** Searches [query] from Discover's search icon and runs [check] on the screen. */
    private fun <T> search(query: String, check: (View) -> T): T =
        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val root = activity.window.decorView
            TestSupport.waitFor { root.layOut(); "Science" in texts(root) }
            tap(activity.findViewById(R.id.search_discover)!!)
            // The fragment change runs on the main looper, so the test waits for it before the
            // cast.
            TestSupport.waitFor { activity.activeFragment is SearchFragment }
            // The search the Discover icon added (the Search tab's own one stays hidden).
            val search = (activity.activeFragment as SearchFragment).fragmentView
            // Passing true submits the query as if the user pressed search, instead of only
            // filling the box.
            search.findViewById<SearchView>(R.id.searchFragSearchView)!!.setQuery(query, true)
            check(root)
        }

    /** Searches [query], picks the [tab] of the results and taps [row]; returns what it started. */
    private fun searchAndTap(query: String, tab: String, row: String) = search(query) { root ->
        TestSupport.waitFor { root.layOut(); tab in texts(root) }
        tap(viewWithText(root, tab)!!)
        TestSupport.waitFor { root.layOut(); row in texts(root) }
        // Empties the started-activity queue, so the intent returned is the one this row's tap
        // started.
        while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) continue
        tap(viewWithText(root, row)!!)
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!
    }

    @Test
    fun anAuthorFoundBySearchOpensThatAuthorsBooks() {
        TestSupport.startApp()
        val intent = searchAndTap("wren", "Authors", "Tobias Wren")
        // An author row opens SelectedCategoryActivity, which then loads that author's titles
        // itself.
        assertEquals(SelectedCategoryActivity::class.java.name, intent.component?.className)
        Robolectric.buildActivity(SelectedCategoryActivity::class.java, intent).setup().use { c ->
            val root = c.get().window.decorView
            TestSupport.waitFor { root.layOut(); "How Rivers Think" in texts(root) }
            val shown = texts(root)
            // Tobias Wren wrote 103 and 105; 101 is Mira Holloway's.
            assertTrue(shown.toString(), "Tobias Wren" in shown && "Notes on Clockwork Birds" in shown && "The Lantern Keeper" !in shown)
        }
    }

    @Test
    fun aPersonFoundBySearchOpensTheirProfile() {
        val server = TestSupport.startApp()
        freshProcess()
        signedIn(server, RuntimeEnvironment.getApplication(), "people")
        val intent = searchAndTap("lena", "Profiles", "Lena Park")
        assertEquals(ThirdPartyProfileActivity::class.java.name, intent.component?.className)
        Robolectric.buildActivity(ThirdPartyProfileActivity::class.java, intent).setup().use { c ->
            val root = c.get().window.decorView
            // The profile screen fills in from the server, so the handle is awaited before the
            // assertion.
            TestSupport.waitFor { root.layOut(); "lena_reads" in texts(root) }
            assertTrue(texts(root).toString(), "lena_reads" in texts(root))
        }
    }

    @Test
    fun theRecentlyReadTabListsTheTitlesTheServerHasForTheReader() {
        val server = TestSupport.startApp()
        freshProcess()
        val app = RuntimeEnvironment.getApplication()
        val me = signedIn(server, app, "recent")
        // Locked on the server like the other helpers that change its data; this stamps title 104
        // as read just now.
        synchronized(server) { me.recent[104L] = System.currentTimeMillis() }
        val list = ownList(server, me, "Soon")
        // overviewIntent gives the list the way a list row would, and setClass changes only the
        // target, so the 'list_name' extra reaches AddTitlesActivity.
        val intent = overviewIntent(app, list.listId).setClass(app, AddTitlesActivity::class.java)
        Robolectric.buildActivity(AddTitlesActivity::class.java, intent).setup().use { c ->
            val root = c.get().window.decorView
            TestSupport.waitFor { root.layOut(); "Recently Read" in texts(root) }
            tap(viewWithText(root, "Recently Read")!!)
            TestSupport.waitFor { root.layOut(); "The Patient Habit" in texts(root) }
            val shown = texts(root)
            // Book 103 has no recent entry for this account, so it must stay off the tab.
            assertTrue(shown.toString(), "The Patient Habit" in shown && "How Rivers Think" !in shown)
        }
    }
}
