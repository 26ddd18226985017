/*
 * Robolectric tests that creating a list in CreateListActivity makes the list on the server and
 * opens the new list's overview. The first test creates an account through
 * SessionAccountRepository and fetches a book through BookRepository. It then leaves the book in
 * SessionManagerHelper, types a name and taps Done, and reads the outcome from the server's own
 * accounts and lists. The second test signs in with signedIn, opens the screen with no book and
 * checks that the name is trimmed.
 */
package co.oblatia.android.library

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.CreateListActivity
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.viewWithText
import co.oblatia.android.repository.BookRepository
import co.oblatia.android.repository.PlayListRepository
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
        // nanoTime makes the address new on each run, so the account never clashes with one
        // already on the server.
        val email = "lists-${System.nanoTime()}@test.example"
        assertTrue(runBlocking { SessionAccountRepository().createAccount(email, "password1", "List", "Maker") } is IRNetworkResult.Success)
        // The first catalogue title not flagged is_google_book. The same filter picks the two
        // titles added later.
        val entry = server.catalogue.books.first { !it.is_google_book }
        // The cast to Success fails the test at once if the repository call does not succeed.
        val book = (runBlocking { BookRepository().getBookData(app, entry.object_id) } as IRNetworkResult.Success).response.body() as BooksItem
        // As the book overview leaves it for AddToPlayListActivity's "create list".
        SessionManagerHelper.getInstance().intentExtraBookObj = book

        // should_add_to_list together with extra_book_id asks the screen to put this book into the
        // list it makes.
        val intent = Intent(app, CreateListActivity::class.java).putExtra("should_add_to_list", true).putExtra("extra_book_id", book.bookId)
        val screen = Robolectric.buildActivity(CreateListActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.listNameEditor).setText("Holiday reads")
        // The app debounces taps against the time since boot, which on a device is well past that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.findViewById<Button>(R.id.doneButton).performClick()
        // The server is checked only after the screen finishes, so the list already exists by
        // then.
        TestSupport.waitFor { screen.isFinishing }

        val owner = server.accounts.values.first { it.email == email }
        // single fails if the account owns no list or more than one.
        val list = server.lists.values.single { it.ownerId == owner.loginId }
        assertEquals("Holiday reads", list.name)
        assertEquals(listOf(book.bookId), list.books.keys.toList())
        val overview = shadowOf(app).nextStartedActivity
        assertEquals(PlayListOverviewActivity::class.java.name, overview.component?.className)

        // Two more titles reach the list (as from other books' "Add to list"); the overview that
        // the new list opens counts them from the list's own data, and sorts them.
        server.catalogue.books.filter { !it.is_google_book && it.book_id != book.bookId }.take(2)
            .forEach { runBlocking { PlayListRepository().addBookToPlayList(it.book_id, list.listId) } }
        Robolectric.buildActivity(PlayListOverviewActivity::class.java, overview).setup().use { c ->
            val root = c.get().window.decorView
            val header = c.get().findViewById<TextView>(R.id.listTotalDuration)
            // 3 titles means the created book plus the two added straight through the repository,
            // which the overview must count from the list it fetches.
            TestSupport.waitFor { header.text.startsWith("3 titles") }
            // The text after the dot is the total duration. A zero total would mean the titles'
            // lengths were not added up.
            assertTrue(header.text.toString(), header.text.startsWith("3 titles · ") && !header.text.endsWith("0 Min. 0 Sec"))
            tap(c.get().findViewById(R.id.playListMoreOptions))
            root.layOut()
            // If the menu first shows a 'Sort the list' entry, it is tapped to reach the sort
            // options.
            viewWithText(root, "Sort the list")?.let { tap(it); root.layOut() }
            assertTrue(viewWithText(root, "Sort by duration") != null)
        }
    }

    @Test
    fun aNameTypedWithATrailingSpaceOpensTheNewListsOverview() {
        freshProcess()
        val me = signedIn(server, app)
        // No extras are passed, so this list is made without a book.
        val screen = Robolectric.buildActivity(CreateListActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.listNameEditor).setText("Holiday reads ")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.findViewById<Button>(R.id.doneButton).performClick()
        TestSupport.waitFor { screen.isFinishing }

        // The name is sent trimmed, and the list made under it is the one the overview opens on.
        assertEquals("Holiday reads", server.lists.values.single { it.ownerId == me.loginId }.name)
        assertEquals(PlayListOverviewActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}
