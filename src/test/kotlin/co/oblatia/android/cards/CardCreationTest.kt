/*
 * Covers posting a new card from card creation opened off a book overview, under three account
 * states. Each test first sets the process and account state with freshProcess and signedIn. It
 * then calls toPreview, which drives the screen from choosing the quote type through to the
 * preview. toPreview hands the activity and its decor view to the test's block while the
 * controller is still open. The block taps postCard, and the expected outcome depends on the
 * account state: a card stored on the server for book 101, a switch to the account screen, or the
 * incomplete-profile view leading to the profile editor. A new test instance, and so a new
 * startApp call, is made for each test.
 */
package co.oblatia.android.cards

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.CardCreation.Ui.CardCreationMainActivity
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.texts
import co.oblatia.android.discover.viewWithText
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.profileDataPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardCreationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    /**
     * Depth-first search for the first view with the given id, skipping every subtree whose root
     * is not shown, so a match under a hidden parent is never returned. Children are tried in
     * index order and the first non-null result wins; a leaf with another id gives null.
     */
    private fun firstShown(view: View, id: Int): View? = when {
        !view.isShown -> null
        view.id == id -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstShown(view.getChildAt(it), id) }
        else -> null
    }

    /** Opens card creation from a book overview, picks the book's first suggestion and goes to the preview. */
    private fun toPreview(block: (CardCreationMainActivity, View) -> Unit) {
        // The tutorial preference, the online flag and the selected book are all set before the
        // activity is built, so they are in place during its setup.
        UserAccountPrefsHelper.getInstance(app).updateCardTutorialPref(true)
        SessionManagerHelper.getInstance().networkLiveData.value = true
        SessionManagerHelper.getInstance().intentExtraBookObj = BooksItem(bookId = 101, objectId = "bk101")
        val intent = Intent(app, CardCreationMainActivity::class.java).putExtra("isCardCreationFromBookOverView", true)
        Robolectric.buildActivity(CardCreationMainActivity::class.java, intent).setup().use { c ->
            val root = c.get().window.decorView
            val suggestions = root.findViewById<RecyclerView>(R.id.rl_suggestedContent)
            TestSupport.waitFor { root.layOut(); viewWithText(root, "quote") != null }
            tap(viewWithText(root, "quote")!!)
            // The suggestions list fills after the quote tap; the wait ends once its adapter has
            // at least one item. The extra layOut that follows places the rows before firstShown
            // walks them.
            TestSupport.waitFor { root.layOut(); (suggestions.adapter?.itemCount ?: 0) > 0 }
            root.layOut()
            val first = firstShown(suggestions, R.id.tvContent)
            // The failure message is the screen's visible text, showing what was on screen when no
            // shown suggestion row was found.
            assertTrue(texts(root).toString(), first != null)
            tap(first!!)
            tap(root.findViewById(R.id.btnNext))
            // Waits for the postCard view to be shown, which is how the test knows the preview has
            // been reached.
            TestSupport.waitFor { root.layOut(); root.findViewById<View?>(R.id.postCard)?.isShown == true }
            val colors = root.findViewById<RecyclerView>(R.id.rlColors)
            // Picks the first colour in the colour list before handing over to the test's block.
            tap(colors.getChildAt(0))
            block(c.get(), root)
        }
    }

    @Test
    fun postedCardExistsOnTheServer() {
        freshProcess()
        val me = signedIn(server, app, "writer")
        // Unlike the incomplete-profile test, a profile with names, a handle and this account's
        // login_id is stored before posting.
        UserAccountPrefsHelper.getInstance(app).updateProfileDataInPrefs(
            profileDataPref(firstname = "Ann", lastname = "Writer", userhandle = "annw", login_id = me.loginId)
        )
        toPreview { screen, root ->
            tap(root.findViewById(R.id.postCard))
            TestSupport.waitFor { server.cards.values.any { it.createdBy == me.loginId } }
            // single fails if this writer has more or fewer than one card on the server, so the
            // post must arrive exactly once.
            val card = server.cards.values.single { it.createdBy == me.loginId }
            assertEquals(101L, card.bookId)
        }
    }

    @Test
    fun loggedOutWriterIsSentToLogIn() {
        freshProcess()
        toPreview { screen, root ->
            tap(root.findViewById(R.id.postCard))
            // After freshProcess nothing is signed in, so the tap is expected to start the account
            // activity. The started intent is read at once, with no wait.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(AccountActivity::class.java.name, started?.component?.className)
        }
    }

    @Test
    fun incompleteProfileOpensTheProfileEditor() {
        freshProcess()
        // The "nohandle" account is signed in, but no profile data is written for it.
        signedIn(server, app, "nohandle")
        toPreview { screen, root ->
            tap(root.findViewById(R.id.postCard))
            root.layOut()
            assertTrue(root.findViewById<View>(R.id.inComplete_profile_view).isShown)
            tap(root.findViewById(R.id.inCompleteBtn))
            // The block is never true, so this wait only lets time pass, up to its limit, for the
            // editor fragment to be added.
            TestSupport.waitFor(3) { false }
            // Fragments are compared by simple class name only.
            val shown = screen.supportFragmentManager.fragments.map { it.javaClass.simpleName }
            assertTrue(shown.toString(), "EditProfileFragment" in shown)
        }
    }
}
