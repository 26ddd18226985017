package co.oblatia.android.library

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.viewWithText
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
        val list = ownList(server, me, "Walks", 101, 102, 104)
        Robolectric.buildActivity(PlayListOverviewActivity::class.java, overviewIntent(app, list.listId)).setup().use { c ->
            val root = c.get().window.decorView
            val titles = c.get().findViewById<RecyclerView>(R.id.titlesRecyclerview)
            TestSupport.waitFor { titles.adapter?.itemCount == 3 }
            // The server gives the last added first; the screen is laid out once the rows arrive.
            root.layOut()
            assertEquals(listOf("The Patient Habit", "A Garden of Small Hours", "The Lantern Keeper"), rows(titles))

            tap(c.get().findViewById(R.id.playListMoreOptions))
            root.layOut()
            viewWithText(root, "Sort the list")?.let { tap(it); root.layOut() }
            tap(viewWithText(root, "Sort by duration")!!)
            TestSupport.waitFor { root.layOut(); rows(titles).firstOrNull() == "The Lantern Keeper" }
            root.layOut()
            assertEquals(listOf("The Lantern Keeper", "A Garden of Small Hours", "The Patient Habit"), rows(titles))
        }
    }
}
