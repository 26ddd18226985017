/*
 * Follows a home-screen section's view-all link to the selected-category screen and checks its
 * books. The first controller's block returns the intent of the next started activity. That intent
 * is then used to build SelectedCategoryActivity after the home screen's controller has been
 * closed. The category screen must show the Science heading and its book while leaving out
 * Fiction's.
 */
package co.oblatia.android.discover

import android.view.View
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.SelectedCategoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CategoryBooksTest {

    @Test
    fun viewAllOfASectionShowsThatCategorysBooks() {
        TestSupport.startApp()
        val intent = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { controller ->
            val home = controller.get().window.decorView
            TestSupport.waitFor { home.layOut(); "Science" in texts(home) }
            home.layOut()
            var row: View = viewWithText(home, "Science")!!
            // Climbs from the "Science" text to the first parent holding a viewAllTitleView, so
            // the tapped link belongs to that section.
            while (row.findViewById<View>(R.id.viewAllTitleView) == null) row = row.parent as View
            tap(row.findViewById(R.id.viewAllTitleView)!!)
            // As the last expression of use, this is the block's result, so intent holds the
            // activity the tap started; !! fails here if nothing was started.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!
        }
        assertEquals(SelectedCategoryActivity::class.java.name, intent.component?.className)

        Robolectric.buildActivity(SelectedCategoryActivity::class.java, intent).setup().use { controller ->
            val root = controller.get().window.decorView
            // Waits until a Science book title has loaded, laying out the screen on each check.
            TestSupport.waitFor { root.layOut(); "How Rivers Think" in texts(root) }
            root.layOut()
            val shown = texts(root)
            // Science holds 103 and the outside title 105, and none of Fiction's.
            assertTrue(shown.toString(), "Science" in shown && "How Rivers Think" in shown && "The Lantern Keeper" !in shown)
        }
    }
}
