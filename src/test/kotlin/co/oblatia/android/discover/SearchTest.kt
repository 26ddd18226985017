package co.oblatia.android.discover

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

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Test
    fun searchingATitleOfTheCatalogueFindsItAndOpensIt() {
        TestSupport.startApp()
        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { controller ->
            val activity = controller.get()
            val root = activity.window.decorView
            TestSupport.waitFor { root.layOut(); "Science" in texts(root) }
            tap(activity.findViewById(R.id.search_discover)!!)
            TestSupport.waitFor { BottomNavigationActivity.activeFragment is SearchFragment }
            // The search the Discover icon added (the Search tab's own one stays hidden).
            val search = (BottomNavigationActivity.activeFragment as SearchFragment).fragmentView
            search.findViewById<SearchView>(R.id.searchFragSearchView)!!.setQuery("rivers", true)
            TestSupport.waitFor { root.layOut(); "How Rivers Think" in texts(root) }
            root.layOut()
            val shown = texts(root)
            assertTrue(shown.toString(), "How Rivers Think" in shown && "The Lantern Keeper" !in shown)

            tap(viewWithText(root, "How Rivers Think")!!)
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(BookOverViewActivity::class.java.name, started?.component?.className)
            assertEquals(103L, SessionManagerHelper.getInstance().intentExtraBookObj?.bookId)
        }
    }
}
