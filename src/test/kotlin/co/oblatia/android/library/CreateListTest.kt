package co.oblatia.android.library

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.CreateListActivity
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.BookRepository
import co.oblatia.android.repository.SessionAccountRepository
import kotlinx.coroutines.runBlocking
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CreateListTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    @Test
    fun newListFromABookHoldsThatBookOnTheServer() {
        val email = "lists-${System.nanoTime()}@test.example"
        assertTrue(runBlocking { SessionAccountRepository().createAccount(email, "password1", "List", "Maker") } is IRNetworkResult.Success)
        val entry = server.catalogue.books.first { !it.is_google_book }
        val book = (runBlocking { BookRepository().getBookData(app, entry.object_id) } as IRNetworkResult.Success).response.body() as BooksItem
        // As the book overview leaves it for AddToPlayListActivity's "create list".
        SessionManagerHelper.getInstance().intentExtraBookObj = book

        val intent = Intent(app, CreateListActivity::class.java).putExtra("should_add_to_list", true).putExtra("extra_book_id", book.bookId)
        val screen = Robolectric.buildActivity(CreateListActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.listNameEditor).setText("Holiday reads")
        // The app debounces taps against the time since boot, which on a device is well past that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.findViewById<Button>(R.id.doneButton).performClick()
        TestSupport.waitFor { screen.isFinishing }

        val owner = server.accounts.values.first { it.email == email }
        val list = server.lists.values.single { it.ownerId == owner.loginId }
        assertEquals("Holiday reads", list.name)
        assertEquals(listOf(book.bookId), list.books.keys.toList())
        assertEquals(PlayListOverviewActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
