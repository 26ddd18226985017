/*
 * Opens the book overview with no one signed in and checks that the title, author and chapter
 * names from the server appear and that no login-signup text does.
 */
package co.oblatia.android.book

import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.texts
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookOverviewTest {

    @Test
    fun overviewShowsTheServersDetailsAndChapters() {
        TestSupport.startApp()
        // As a list row does: the row's book is handed over and the overview started.
        SessionManagerHelper.getInstance().intentExtraBookObj = BooksItem(bookId = 103, objectId = "bk103")
        // The decor view is kept so its texts can be polled as the server's details arrive.
        val root = Robolectric.buildActivity(BookOverViewActivity::class.java).setup().get().window.decorView
        // The last chapter title is the one awaited, so the other texts are expected to be present
        // once it shows.
        TestSupport.waitFor { root.layOut(); "Stone Remembers" in texts(root) }
        val shown = texts(root)
        assertTrue(shown.toString(), listOf("How Rivers Think", "Tobias Wren", "Where Water Goes", "Stone Remembers").all { it in shown })
        assertTrue(shown.toString(), "Login signup" !in shown)
    }
}
