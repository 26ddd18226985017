/*
 * Checks the overview screen of a book reached from outside the app's own catalogue. It runs under
 * Robolectric against the app and test server that TestSupport.startApp sets up. The book is
 * handed over twice: through the session helper's intentExtraBookObj and as intent extras. The
 * screen's text is read only after the description has arrived. Two taps then follow in order,
 * each checked through the next activity the application recorded as started: the action icon must
 * open a view intent on the book's preview link, and the share button must start a chooser whose
 * text carries the book's objectId.
 */
package co.oblatia.android.book

import android.content.Intent
import android.net.Uri
import android.view.View
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.GoogleBookOverViewActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.texts
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalBookOverviewTest {

    @Test
    fun externalBookShowsTheServersDescriptionOpensItsLinkAndSharesIt() {
        TestSupport.startApp()
        val book = BooksItem(bookId = 105, objectId = "bk105", title = "Notes on Clockwork Birds")
        // Set before the activity is built, so the book is already in the session helper when
        // setup runs.
        SessionManagerHelper.getInstance().intentExtraBookObj = book
        // The extras the book overview's full e-book action puts on its intent.
        val intent = Intent(RuntimeEnvironment.getApplication(), GoogleBookOverViewActivity::class.java)
            .putExtra("GOOGLE_INTENT", book).putExtra("GOOGLE_INTENT_ID", 105L)
        val activity = Robolectric.buildActivity(GoogleBookOverViewActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        // layOut runs on every check so that text arriving after setup is measured and placed
        // before texts collects it.
        TestSupport.waitFor { root.layOut(); texts(root).any { "known only by its description" in it } }
        assertTrue(texts(root).toString(), texts(root).any { "known only by its description" in it })

        tap(activity.findViewById(R.id.googleActionIcon)!!)
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened?.action)
        // The 105 at the end of the expected link matches both the bookId and the GOOGLE_INTENT_ID
        // extra given above.
        assertEquals("https://books.example/preview/105", opened?.data.toString())

        // Sharing hands the book's link to the system chooser.
        tap(activity.findViewById(R.id.bookShare)!!)
        // The block always returns false, so this wait can only end at its limit; it gives the
        // share time to start the chooser before it is read.
        TestSupport.waitFor(1) { false }
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
        // The chooser wraps the share intent under EXTRA_INTENT. That intent's EXTRA_TEXT is
        // parsed as a URI, and its $share_req_value query parameter must equal the book's
        // objectId, bk105.
        assertEquals("bk105", Uri.parse(text).getQueryParameter("\$share_req_value"))
    }
}
