/*
 * Checks that another reader's profile shows that reader's data on each of its four tabs: a
 * created card, a book from their library, a list they made and a comment they wrote. The server
 * is seeded with one record for each tab, the profile is opened for that login id, and each tab is
 * selected in turn. After each selection the test polls until the pager has reached that tab and
 * the fragment of the expected class shows the expected text. The tall screen configuration on the
 * class gives the pages enough height to lay out their rows.
 */
package co.oblatia.android.profile

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.texts
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.library.ownList
import co.oblatia.android.profilecreation.CommentsFragment
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments.ThirdPartyCardFragment
import co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments.ThirdPartyInstareads
import co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments.ThirdPartyLists
import co.oblatia.server.Account
import co.oblatia.server.CardRecord
import co.oblatia.server.CommentRecord
import co.oblatia.server.LibraryEntry
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// A tall phone: below the profile's header, the default 470dp screen leaves the pages a few pixels.
@Config(qualifiers = "h1200dp")
class ThirdPartyTabsTest {
    @Test
    fun anotherReadersTabsShowTheirCardsLibraryListsAndComments() {
        freshProcess()
        val server = TestSupport.startApp()
        val app = RuntimeEnvironment.getApplication()
        signedIn(server, app, "visitor")
        // The handle takes a fresh server id so the header check below matches only this account.
        val other = Account(server.newId(), "", null, "Tess", "Writer").apply { userhandle = "tess${server.newId()}" }
        synchronized(server) {
            server.accounts[other.loginId] = other
            val card = CardRecord(server.newId(), 101, other.loginId, "Quotes", "The Lantern Keeper", "A line Tess wrote", "#112233", "#445566")
            server.cards[card.cardId] = card
            // Puts book 102 in the other reader's library. The library tab is expected to show the
            // title the server holds for that book.
            other.library[102L] = LibraryEntry(true, System.currentTimeMillis())
            // The comment is on the card made above, so the comments tab has something by this
            // reader to show.
            val comment = CommentRecord(server.newId(), card.cardId, "Tess says hello", other.loginId, System.currentTimeMillis())
            server.comments[comment.id] = comment
        }
        // Gives the other reader a list whose name the lists tab must show.
        ownList(server, other, "Tess reads rivers", 103)
        SessionManagerHelper.getInstance().networkLiveData.value = true

        val intent = Intent(app, ThirdPartyProfileActivity::class.java)
            .putExtra("profileLoginId", other.loginId.toString()).putExtra("isFromCardStack", true)
        Robolectric.buildActivity(ThirdPartyProfileActivity::class.java, intent).setup().use { screen ->
            val activity = screen.get()
            val root = activity.window.decorView
            // Waits until the header shows the handle, which means the profile answer has arrived
            // before any tab is touched.
            TestSupport.waitFor { activity.findViewById<TextView>(R.id.thirdPartyHandle).text.toString() == other.userhandle }
            val pages = activity.findViewById<ViewPager2>(R.id.viewpager)
            // Each pair is a tab's fragment class and a text it must show, in tab order from 0 to
            // 3.
            val tabs = listOf(ThirdPartyCardFragment::class.java to "A line Tess wrote", ThirdPartyInstareads::class.java to "A Garden of Small Hours",
                ThirdPartyLists::class.java to "Tess reads rivers", CommentsFragment::class.java to "Tess says hello")
            tabs.forEachIndexed { tab, (page, shown) ->
                activity.findViewById<TabLayout>(R.id.tabs).getTabAt(tab)!!.select()
                // The page slides in as the tab is tapped.
                TestSupport.waitFor {
                    // Each poll runs 100 ms of the main looper, so the page slide moves on, and
                    // lays the window out again so the new page's views get a size.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); root.layOut()
                    // Both conditions are needed: the text could already be on a neighbouring page
                    // that the pager keeps alive.
                    pages.currentItem == tab && shown in pageTexts(activity, page)
                }
                // The failure message lists what the page did show.
                assertTrue("tab $tab: ${pageTexts(activity, page)}", shown in pageTexts(activity, page))
            }
        }
    }

    /**
     * Finds the first fragment of the given class among the activity's fragments and collects its
     * view's texts. It gives an empty list when no such fragment exists or its view is not yet
     * made.
     */
    private fun pageTexts(activity: ThirdPartyProfileActivity, page: Class<*>) =
        activity.supportFragmentManager.fragments.firstOrNull { page.isInstance(it) }?.view?.let { texts(it) }.orEmpty()
}
