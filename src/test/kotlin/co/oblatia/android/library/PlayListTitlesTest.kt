/*
 * Checks how the playlist overview lists, sorts, removes, plays and pages its titles against the
 * test server. Each test opens PlayListOverviewActivity for a list made by ownList and waits on
 * the adapter's item count. It then lays out the window and reads the rows through rows or taps
 * their controls. Rows only returns children already laid out, so every read of it comes after a
 * layout. Assertions compare what is shown with the server's list and, for playback, with the
 * audio player and the activities Robolectric saw started.
 */
package co.oblatia.android.library

import android.app.Activity
import android.view.View
import android.widget.TextView
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.activity.IRMainNagActivity
import co.oblatia.android.helper.AudioPlayerHelper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.AddTitlesActivity
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.viewmodel.PlayListOverviewViewModel
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.viewWithText
import co.oblatia.server.BookEntry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayListTitlesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    /** The title rows as the screen shows them, top to bottom. */
    private fun rows(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.bookTitleView).text.toString() }

    @Test
    fun theListShowsItsTitlesAndSortsThemByDuration() {
        freshProcess()
        val me = signedIn(server, app)
        // Added as 101, 102 and 104, the titles are expected back as 104, 102, 101: The Patient
        // Habit, A Garden of Small Hours, The Lantern Keeper.
        val list = ownList(server, me, "Walks", 101, 102, 104)
        Robolectric.buildActivity(PlayListOverviewActivity::class.java, overviewIntent(app, list.listId)).setup().use { c ->
            val root = c.get().window.decorView
            val titles = c.get().findViewById<RecyclerView>(R.id.titlesRecyclerview)
            // Waits on the adapter's count of 3 rather than on rows, which would count only the
            // children laid out so far.
            TestSupport.waitFor { titles.adapter?.itemCount == 3 }
            // The server gives the last added first; the screen is laid out once the rows arrive.
            root.layOut()
            assertEquals(listOf("The Patient Habit", "A Garden of Small Hours", "The Lantern Keeper"), rows(titles))

            tap(c.get().findViewById(R.id.playListMoreOptions))
            root.layOut()
            // The Sort the list step is tapped only when the menu shows it; otherwise the sort
            // choice is looked for directly.
            viewWithText(root, "Sort the list")?.let { tap(it); root.layOut() }
            tap(viewWithText(root, "Sort by duration")!!)
            // The wait ends as soon as The Lantern Keeper, last before the sort, is on top; the
            // whole order is checked after one more layout.
            TestSupport.waitFor { root.layOut(); rows(titles).firstOrNull() == "The Lantern Keeper" }
            root.layOut()
            // For these three titles the duration sort gives the reverse of the order shown before
            // it.
            assertEquals(listOf("The Lantern Keeper", "A Garden of Small Hours", "The Patient Habit"), rows(titles))
        }
    }

    @Test
    fun aTitleRemovedFromItsRowIsGoneFromTheServersList() {
        freshProcess()
        val me = signedIn(server, app)
        val list = ownList(server, me, "Walks", 101, 102)
        Robolectric.buildActivity(PlayListOverviewActivity::class.java, overviewIntent(app, list.listId)).setup().use { c ->
            val root = c.get().window.decorView
            val titles = c.get().findViewById<RecyclerView>(R.id.titlesRecyclerview)
            // The list's own data comes after the titles and redraws their rows; a tap waits for it.
            val listData = ViewModelProvider(c.get())[PlayListOverviewViewModel::class.java].listResponse
            TestSupport.waitFor { titles.adapter?.itemCount == 2 && listData.value != null }
            root.layOut()
            // The row is found by its title text rather than its position, since the order comes
            // from the server.
            val row = (0 until titles.childCount).map { titles.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.bookTitleView).text.toString() == "The Lantern Keeper" }
            tap(row.findViewById(R.id.titleMoreOptions))
            root.layOut()
            tap(viewWithText(root, "Delete from the list")!!)
            // Book 101 is The Lantern Keeper, so the server's list must be left with book 102
            // only.
            TestSupport.waitFor { 101L !in list.books }
            assertEquals(listOf(102L), list.books.keys.toList())
            // The screen is waited for on its own, since the server change and the row's removal
            // arrive separately.
            TestSupport.waitFor { root.layOut(); rows(titles) == listOf("A Garden of Small Hours") }
            assertEquals(listOf("A Garden of Small Hours"), rows(titles))
        }
    }

    @Test
    fun playAllPlaysTheFirstTitleAndAnUnpaidReaderIsRefusedAPaidOne() {
        freshProcess()
        val me = signedIn(server, app)
        // Every media the shadow player opens reports a duration of 60 000 ms and a preparation
        // delay of zero, so playback can start with no real audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val player = AudioPlayerHelper.getInstance(app)
        // The last added comes first: today's free title.
        val free = ownList(server, me, "Free first", 102, 101)
        Robolectric.buildActivity(PlayListOverviewActivity::class.java, overviewIntent(app, free.listId)).setup().use { c ->
            val titles = c.get().findViewById<RecyclerView>(R.id.titlesRecyclerview)
            TestSupport.waitFor { titles.adapter?.itemCount == 2 }
            // The test taps addTitlesBtnView as the play-all control of this screen.
            tap(c.get().findViewById(R.id.addTitlesBtnView))
            TestSupport.waitFor { player.currentAudioBookItem?.objectId == "bk101" }
            // The current media item's URI must name the first track of bk101; passing the URI as
            // the assertion message shows what was loaded if it fails.
            val first = player.getExoPlayer()!!.getCurrentMediaItem()!!.localConfiguration!!.uri.toString()
            assertTrue(first, "/audio/bk101_1.wav" in first)
            // The mini player is closed as a reader does, so no later screen finds it playing.
            tap(c.get().findViewById<View>(R.id.slidingUpPanelLayout).findViewById(R.id.globalPlayClose))
            TestSupport.waitFor { SessionManagerHelper.getInstance().audioPlayingLiveData.value == null }
            assertEquals(null, player.currentAudioBookItem)
        }

        // Added as 101 then 103, so 103 comes first and the tap must be refused for this reader.
        val paid = ownList(server, me, "Paid first", 101, 103)
        Robolectric.buildActivity(PlayListOverviewActivity::class.java, overviewIntent(app, paid.listId)).setup().use { c ->
            val titles = c.get().findViewById<RecyclerView>(R.id.titlesRecyclerview)
            TestSupport.waitFor { titles.adapter?.itemCount == 2 }
            // Clears starts left from earlier in the test, so the nag screen checked below is the
            // one this tap started.
            shadowOf(app).clearNextStartedActivities()
            tap(c.get().findViewById(R.id.addTitlesBtnView))
            TestSupport.waitFor { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals(IRMainNagActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
            // The refusal must leave nothing loaded in the player.
            assertEquals(null, player.currentAudioBookItem)
        }
    }

    @Test
    fun scrollingToTheEndOfAListsTitlesLoadsTheNextPageAlsoAfterAReload() {
        freshProcess()
        val me = signedIn(server, app)
        // Twenty-two books, ids 1001 to 1022 and object ids bkx1 to bkx22: two more than the 20
        // rows the first page is waited for.
        val extra = (1L..22L).map { BookEntry(book_id = 1000 + it, object_id = "bkx$it", title = "Extra $it", category_id = 3) }
        // Written under the server's lock, as the other writes to server state in these tests are.
        synchronized(server) { extra.forEach { server.books[it.book_id] = it } }
        try {
            // The spread passes all 22 ids as the new list's books.
            val list = ownList(server, me, "Long walk", *extra.map { it.book_id }.toLongArray())
            Robolectric.buildActivity(PlayListOverviewActivity::class.java, overviewIntent(app, list.listId)).setup().use { c ->
                val titles = c.get().findViewById<RecyclerView>(R.id.titlesRecyclerview)
                TestSupport.waitFor { titles.adapter?.itemCount == 20 }
                // At a phone's height the first page of 20 fills more than the list's room; a slow
                // scroll to its end asks for the rest.
                val root = c.get().window.decorView
                // Each try measures and lays out the window at 1080 by 1920 pixels and scrolls 20
                // pixels further. The list thus reaches its end in small steps and can ask for the
                // next page. A try succeeds once all 22 items are in the adapter.
                val scrollToTheEnd = {
                    TestSupport.waitFor(40) {
                        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
                        root.layout(0, 0, 1080, 1920)
                        titles.scrollBy(0, 20)
                        titles.adapter?.itemCount == 22
                    }
                }
                scrollToTheEnd()
                assertEquals(22, titles.adapter?.itemCount)

                // Back from Add titles (RESULT_OK) the list loads again from its first page; scrolled
                // down from its top, it asks for the rest again.
                tap(c.get().findViewById(R.id.playListMoreOptions))
                root.layOut()
                tap(viewWithText(root, "Add titles")!!)
                // Robolectric records the start for a result instead of running AddTitlesActivity;
                // its Intent is checked and then answered with RESULT_OK.
                val addTitles = shadowOf(c.get()).nextStartedActivityForResult
                assertEquals(AddTitlesActivity::class.java.name, addTitles.intent.component?.className)
                shadowOf(c.get()).receiveResult(addTitles.intent, Activity.RESULT_OK, null)
                // After the reload the adapter holds only the first page of 20 again.
                TestSupport.waitFor { titles.adapter?.itemCount == 20 }
                // Back at the top, the next slow scroll has to travel down to the end and ask for
                // page two once more.
                titles.scrollToPosition(0)
                scrollToTheEnd()
                assertEquals(22, titles.adapter?.itemCount)
            }
        } finally {
            // Removed in finally so the extra books leave the server's catalogue even when an
            // assertion above fails.
            synchronized(server) { extra.forEach { server.books.remove(it.book_id) } }
        }
    }
}
