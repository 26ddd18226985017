/*
 * Checks that the Discover tab shows the server's section titles and a book title once they load,
 * and that tapping the book starts its overview with that book handed over.
 */
package co.oblatia.android.discover

import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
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
class DiscoverTabTest {

    @Test
    fun discoverTabShowsTheServersSectionsAndOpensABook() {
        TestSupport.startApp()
        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { controller ->
            val root = controller.get().window.decorView
            TestSupport.waitFor { root.layOut(); "Science" in texts(root) }
            // The wait inside the lambda only looks for 'Science', so a second layout binds the
            // remaining rows before every text is read.
            root.layOut()
            val shown = texts(root)
            assertTrue(shown.toString(), "Fiction" in shown && "Science" in shown && "A Garden of Small Hours" in shown)

            tap(viewWithText(root, "A Garden of Small Hours")!!)
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(BookOverViewActivity::class.java.name, started?.component?.className)
            // The book reaches the overview through SessionManagerHelper, not the intent. 102 is
            // the server's id for this title.
            assertEquals(102L, SessionManagerHelper.getInstance().intentExtraBookObj?.bookId)
        }
    }
}
