/*
 * Robolectric tests of the Discover tab's section list, run against the server that
 * TestSupport.startApp returns. onDiscover opens BottomNavigationActivity, waits for the first
 * page, clears the intents started so far and closes the activity after the check. scrollTo drives
 * paging by scrolling, and withSections adds home sections to the server's catalogue for the
 * length of one block. Each test gets its own server from the field initializer and a fresh
 * process from the @Before step.
 */
package co.oblatia.android.discover

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.activity.PlayListViewAllActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.getJsonExtra
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.utils.ExperimentConstants
import co.oblatia.server.HomeSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoverRowsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test starts the app against a server of
     * its own.
     */
    private val server = TestSupport.startApp()

    @Before
    fun newProcess() = freshProcess()

    /** Opens the home screen, waits for Discover's first page, runs [check] and closes it. */
    private fun <T> onDiscover(check: (View) -> T): T =
        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { c ->
            val root = c.get().window.decorView
            // 'Science' is one of the server's first-page section titles, so seeing it means
            // Discover has bound its rows. The layout inside the condition is what makes the
            // RecyclerView bind them.
            TestSupport.waitFor { root.layOut(); "Science" in texts(root) }
            // Drains every activity started while home came up, so a later nextStartedActivity is
            // the one the test's own tap started.
            while (shadowOf(app).nextStartedActivity != null) continue
            check(root)
        }

    /** Scrolls Discover's list row by row until [text] shows (a scroll to the end asks for the next page). */
    private fun scrollTo(root: View, text: String): View {
        val list = root.findViewById<RecyclerView>(R.id.discoverRecyclerView)
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            root.layOut()
            viewWithText(root, text)?.let { return it }
            // The scroll moves 500 pixels a step, and reaching the list's end is what makes
            // Discover ask for the next page.
            list.scrollBy(0, 500)
            // This wait has a condition that never holds, and it sits between scrolls so the list
            // and any page fetch can move on before the next look.
            TestSupport.waitFor(1) { false }
        }
        fail("$text never showed: ${texts(root)}")
        // fail never returns, but its declared type doesn't say so, so this throw gives the
        // function its View result.
        throw AssertionError()
    }

    /** Extra sections on the server for one test. */
    private fun <T> withSections(vararg extra: HomeSection, run: () -> T): T {
        @Suppress("UNCHECKED_CAST") val home = server.catalogue.home as MutableList<HomeSection>
        synchronized(server) { home.addAll(extra) }
        // The removal runs in finally, so the added sections leave the catalogue even when run
        // throws.
        try { return run() } finally { synchronized(server) { home.removeAll(extra.toSet()) } }
    }

    @Test
    fun theFreeDailyBookRowOpensTodaysBook(): Unit = onDiscover { root ->
        tap(scrollTo(root, "Free book of the day"))
        // The overview gets its book through SessionManagerHelper rather than the intent, so the
        // id is read from there. 101 is the free daily book.
        assertEquals(BookOverViewActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        assertEquals(101L, SessionManagerHelper.getInstance().intentExtraBookObj?.bookId)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageOfSections() {
        // With six more, the server holds twelve sections: ten come on the first page.
        val shelves = (1..6).map { HomeSection("Shelf $it", 10 + it, category_id = 3) }.toTypedArray()
        withSections(*shelves) {
            // Shelf 6 is the twelfth section and so sits on the second page. This passes only if
            // scrolling to the end fetched that page, and scrollTo fails after ten seconds
            // otherwise.
            onDiscover { root -> scrollTo(root, "Shelf 6") }
        }
    }

    @Test
    fun pullingDownShowsTheServersNewSections(): Unit = onDiscover { root ->
        withSections(HomeSection("Shelf new", 3, category_id = 3)) {
            pullDown(root.findViewById(R.id.discoverSwipeRefresh))
            TestSupport.waitFor { root.layOut(); "Shelf new" in texts(root) }
            root.layOut()
            assertTrue(texts(root).toString(), "Shelf new" in texts(root) && "Science" in texts(root))
        }
    }

    /** Taps the list's row at [position] (the server's lists show their cover alone) and names the list opened. */
    private fun openList(list: RecyclerView, position: Int): Long? {
        // getChildAt takes the bound child at that index, which matches the adapter position only
        // while no earlier row has scrolled out.
        tap(list.getChildAt(position))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(PlayListOverviewActivity::class.java.name, opened?.component?.className)
        return opened.getJsonExtra("list_name", PlayListInfoItem::class.java)?.listId
    }

    @Test
    fun theListsRowAndItsViewAllShowTheServersListsAndOpenOne() {
        // Lists show only to a reader whose lists experiment is at variant 1 on the server.
        TestSupport.startWithVariant(ExperimentConstants.EXPERIMENT_LIST_ANDROID, 1)
        val viewAll = onDiscover { root ->
            val discover = root.findViewById<RecyclerView>(R.id.discoverRecyclerView)
            var lists: RecyclerView? = null
            // The lists row sits inside a Discover row, so it is looked up again on each pass
            // until it exists and has bound both of the server's lists.
            TestSupport.waitFor { root.layOut(); lists = discover.findViewById(R.id.listFeatureRecyclerView); lists?.childCount == 2 }
            assertEquals(301L, openList(lists!!, 0))
            root.layOut()
            tap(discover.findViewById(R.id.viewAllListView))
            // The view-all intent is handed out of onDiscover, so the home activity has closed
            // before the view-all screen is built from that intent.
            shadowOf(app).nextStartedActivity!!
        }
        assertEquals(PlayListViewAllActivity::class.java.name, viewAll.component?.className)
        Robolectric.buildActivity(PlayListViewAllActivity::class.java, viewAll).setup().use { c ->
            val root = c.get().window.decorView
            val grid = root.findViewById<RecyclerView>(R.id.categoryFragRecyclerView)
            TestSupport.waitFor { root.layOut(); grid.childCount == 2 }
            // The screen's first text is its title, 'Lists'. Its second cell opens list 302, while
            // the first Discover row opened 301.
            assertEquals("Lists", texts(root).first())
            assertEquals(302L, openList(grid, 1))
        }
    }
}
