/*
 * Robolectric tests of the Library tab against the test server. One test checks that a title added
 * from its overview shows in the tab, survives the filter panel, shows in the section's View all,
 * and is gone once removed. The other checks that the Lists tab shows only for variant 1 of the
 * lists experiment. fromOverview is the shared step: it opens book 103's overview over the running
 * home and taps the library toggle. It then syncs with the server by counting its GET /user calls
 * and waiting on the account's library record. The home activity stays open across both
 * fromOverview calls, so the tab sees each change in one session.
 */
package co.oblatia.android.library

import android.view.View
import android.widget.CompoundButton
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.SelectedLibSectionActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.texts
import co.oblatia.android.discover.viewWithText
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.ExperimentConstants
import co.oblatia.server.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    /**
     * With home open behind it, as a reader does: opens a book's overview and adds it to or takes it
     * from the library there. The Library tab's fetch reaches the server before the change does.
     */
    private fun fromOverview(me: Account, inLibrary: Boolean) {
        // The overview takes its book from SessionManagerHelper, and 103 is How Rivers Think.
        SessionManagerHelper.getInstance().intentExtraBookObj = BooksItem(bookId = 103, objectId = "bk103", title = "How Rivers Think")
        Robolectric.buildActivity(BookOverViewActivity::class.java).setup().use { c ->
            val root = c.get().window.decorView
            // Waits for 'Stone Remembers' to show, so the toggle is tapped on a loaded screen.
            TestSupport.waitFor { root.layOut(); "Stone Remembers" in texts(root) }
            // Counts the user fetches made so far, so a new one after the tap marks the Library
            // tab's fetch.
            val fetches = server.signedInCalls.count { it == "GET /user" }
            tap(c.get().findViewById(R.id.addRemoveFromLib))
            // The change's work is enqueued from the main looper, which stays still until the tab's fetch is in.
            val end = System.currentTimeMillis() + 10_000
            // This loop sleeps the thread instead of running the looper, so the main looper stays
            // still until the fetch comes in. After ten seconds it gives up without failing, and
            // the wait below decides.
            while (server.signedInCalls.count { it == "GET /user" } == fetches && System.currentTimeMillis() < end) Thread.sleep(20)
            // The record's active flag is the server's view of the change: true once added, false
            // once taken out.
            TestSupport.waitFor { me.library[103L]?.active == inLibrary }
        }
    }

    @Test
    fun aTitleAddedFromItsOverviewShowsInTheLibraryTabItsFilterPanelAndItsViewAll() {
        freshProcess()
        val me = signedIn(server, app)
        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { c ->
            val root = c.get().window.decorView
            fromOverview(me, true)
            assertEquals(listOf(103L), me.library.filter { it.value.active }.keys.toList())
            // In the same session, the Library tab shows what the server holds.
            c.get().replaceFragmentUsingTabId(2)
            // The number in brackets is the section's count of titles, here the one title added.
            TestSupport.waitFor { root.layOut(); "Get Started(1)" in texts(root) }
            assertTrue(texts(root).toString(), "Get Started(1)" in texts(root) && "How Rivers Think" in texts(root))

            // The filter panel opens over the titles; All sets every status and Clear unsets them.
            val panel = root.findViewById<View>(R.id.libraryFilterLayout)
            val statuses = listOf(R.id.libStatusCompleted, R.id.libStatusContinue, R.id.libStatusNotStarted, R.id.libStatusDownloaded)
                .map { root.findViewById<CompoundButton>(it) }
            tap(root.findViewById(R.id.libFilterBtn))
            assertTrue(panel.isShown)
            root.findViewById<View>(R.id.libStatusAll).performClick() // a radio button takes the tap itself
            assertTrue(statuses.all { it.isChecked })
            tap(root.findViewById(R.id.libFilterClear))
            assertTrue(statuses.none { it.isChecked })
            tap(root.findViewById(R.id.libFilterDone))
            root.layOut()
            assertTrue(texts(root).toString(), !panel.isShown && "How Rivers Think" in texts(root))

            tap(viewWithText(root, "View all")!!)
            // View all starts SelectedLibSectionActivity for the section, here Get Started.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(SelectedLibSectionActivity::class.java.name, intent.component?.className)
            Robolectric.buildActivity(SelectedLibSectionActivity::class.java, intent).setup().use { all ->
                val allRoot = all.get().window.decorView
                allRoot.layOut()
                assertTrue(texts(allRoot).toString(), "Get Started" in texts(allRoot) && "How Rivers Think" in texts(allRoot))
            }

            // Taken out again from its overview, it is gone from the tab.
            fromOverview(me, false)
            // With no active title left, the tab shows its empty message instead of the section.
            TestSupport.waitFor { root.layOut(); "No books in your library yet" in texts(root) }
            assertTrue(texts(root).toString(), "How Rivers Think" !in texts(root) && "No books in your library yet" in texts(root))
        }
    }

    @Test
    fun theListsTabShowsOnlyToAReaderWhoseListsVariantIsOne() {
        for (variant in 0..1) {
            // Each pass starts the app again with that variant set for the lists experiment.
            TestSupport.startWithVariant(ExperimentConstants.EXPERIMENT_LIST_ANDROID, variant)
            Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { c ->
                val root = c.get().window.decorView
                c.get().replaceFragmentUsingTabId(2)
                // 'Instareads' shows in both variants, so it marks the tab as drawn before Lists
                // is looked for.
                TestSupport.waitFor { root.layOut(); "Instareads" in texts(root) }
                // Lists must show for variant 1 and must be absent for variant 0.
                assertEquals(texts(root).toString(), variant == 1, "Lists" in texts(root))
            }
        }
    }
}
