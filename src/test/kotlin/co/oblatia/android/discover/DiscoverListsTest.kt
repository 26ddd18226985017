package co.oblatia.android.discover

import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.activity.PlayListViewAllActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.getJsonExtra
import co.oblatia.android.model.ExperimentsItem
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.utils.ExperimentConstants
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiscoverListsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Taps the list's row at [position] (the server's lists show their cover alone) and names the list opened. */
    private fun open(list: RecyclerView, position: Int): Long? {
        tap(list.getChildAt(position))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(PlayListOverviewActivity::class.java.name, opened?.component?.className)
        return opened.getJsonExtra("list_name", PlayListInfoItem::class.java)?.listId
    }

    @Test
    fun theListsRowAndItsViewAllShowTheServersListsAndOpenOne() {
        TestSupport.startApp()
        freshProcess()
        // Lists show only to the lists experiment's variant 1.
        val experiments = SessionManagerHelper.getInstance().experimentsMap
        experiments[ExperimentConstants.EXPERIMENT_LIST_ANDROID] =
            ExperimentsItem(name = ExperimentConstants.EXPERIMENT_LIST_ANDROID, variant = 1, variantResult = 1)
        try {
            val viewAll = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { c ->
                val root = c.get().window.decorView
                val row = root.findViewById<RecyclerView>(R.id.discoverRecyclerView)
                TestSupport.waitFor { root.layOut(); row.findViewById<RecyclerView>(R.id.listFeatureRecyclerView)?.childCount == 2 }
                while (shadowOf(app).nextStartedActivity != null) continue
                root.layOut()
                assertEquals(301L, open(row.findViewById(R.id.listFeatureRecyclerView), 0))
                root.layOut()
                tap(root.findViewById(R.id.viewAllListView))
                shadowOf(app).nextStartedActivity!!
            }
            assertEquals(PlayListViewAllActivity::class.java.name, viewAll.component?.className)
            Robolectric.buildActivity(PlayListViewAllActivity::class.java, viewAll).setup().use { c ->
                val root = c.get().window.decorView
                val grid = root.findViewById<RecyclerView>(R.id.categoryFragRecyclerView)
                TestSupport.waitFor { root.layOut(); grid.childCount == 2 }
                root.layOut()
                assertEquals("Lists", texts(root).first())
                assertEquals(302L, open(grid, 1))
            }
        } finally {
            experiments.remove(ExperimentConstants.EXPERIMENT_LIST_ANDROID)
        }
    }
}
