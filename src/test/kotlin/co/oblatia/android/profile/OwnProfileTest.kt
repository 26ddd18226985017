/*
 * Exercises the signed-in reader's own profile, reached from the Account item of
 * BottomNavigationActivity. It covers the header, the follower count and list, paging in the
 * notifications tab, and the created-cards and comments tabs. Each test seeds the server under its
 * lock and opens the home screen; the tabbed tests go through onProfileTabs, which waits for the
 * four tabs. Tab pages are located with the generic find. It searches the whole fragment tree,
 * since a page may sit in a child fragment manager rather than the activity's own.
 */
package co.oblatia.android.profile

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.FollowUsersActivity
import co.oblatia.android.adapter.CardsListAdapter
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.texts
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.profilecreation.CommentsFragment
import co.oblatia.android.profilecreation.CreatedCardsFragment
import co.oblatia.android.profilecreation.NotificationsFragment
import co.oblatia.server.Account
import co.oblatia.server.CardRecord
import co.oblatia.server.CommentRecord
import co.oblatia.server.NotificationRecord
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
class OwnProfileTest {
    @Test
    fun theAccountTabShowsTheServersProfileAndCountsAndListsTheFollowers() {
        freshProcess()
        val server = TestSupport.startApp()
        val me = signedIn(server, RuntimeEnvironment.getApplication(), "owner")
        val fan = Account(server.newId(), "", null, "Fay", "Fan").apply { userhandle = "fay${me.loginId}" }
        synchronized(server) {
            // A handle and bio are set on the signed-in account so the header has server values to
            // show.
            me.userhandle = "owner${me.loginId}"; me.description = "Collects first lines."
            server.accounts[fan.loginId] = fan
            // The fan's follows map gets the owner's login id, which is what makes the owner's
            // follower count 1.
            fan.follows[me.loginId] = System.currentTimeMillis()
        }

        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { screen ->
            val home = screen.get()
            home.findViewById<View>(R.id.navAccount).performClick()
            // Both the handle and the count are waited for, so the asserts below read a header
            // filled from the server.
            TestSupport.waitFor { home.findViewById<TextView>(R.id.tv_userName)?.text?.contains(me.userhandle) == true &&
                home.findViewById<TextView>(R.id.tv_followersCount).text.toString() == "1" }

            assertEquals("Ann Reader", home.findViewById<TextView>(R.id.tv_profileName).text.toString())
            assertEquals(true, home.findViewById<TextView>(R.id.tv_userName).text.contains(me.userhandle))
            assertEquals("Collects first lines.", home.findViewById<TextView>(R.id.tv_bio).text.toString())
            assertEquals("1", home.findViewById<TextView>(R.id.tv_followersCount).text.toString())

            home.findViewById<View>(R.id.followersLayout).performClick()
            // Started activities are taken off Robolectric's queue one by one until the
            // FollowUsersActivity Intent. The sequence ends at null, so first throws if no such
            // start was recorded.
            val opened = generateSequence { shadowOf(home).nextStartedActivity }
                .first { it.component?.className == FollowUsersActivity::class.java.name }
            // The recorded Intent is used to build the followers screen, as Robolectric records
            // starts without running them.
            Robolectric.buildActivity(FollowUsersActivity::class.java, opened).setup().use { followers ->
                val rows = followers.get().findViewById<RecyclerView>(R.id.followUsersRecyclerview)
                TestSupport.waitFor { rows.adapter!!.itemCount == 1 }
                assertEquals(1, rows.adapter!!.itemCount)
            }
        }
    }

    @Test
    @Config(qualifiers = "h1000dp") // a taller phone: the profile's header leaves the default screen's pages no room
    fun theNotificationsTabShowsTheServersNotificationsPageByPage() {
        freshProcess()
        val server = TestSupport.startApp()
        val me = signedIn(server, RuntimeEnvironment.getApplication(), "noticed")
        val fan = Account(server.newId(), "", null, "Nia", "Fan").apply { userhandle = "nia${me.loginId}" }
        synchronized(server) {
            server.accounts[fan.loginId] = fan
            // Fifteen FOLLOW notifications from the fan, each a minute older than the one before;
            // the first page is expected to hold 10 and the next the other 5.
            repeat(15) { me.notifications.add(NotificationRecord("FOLLOW", fan.loginId, System.currentTimeMillis() - it * 60_000L)) }
        }

        onProfileTabs { home ->
            home.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
            shadowOf(Looper.getMainLooper()).idle()
            var page: NotificationsFragment? = null
            TestSupport.waitFor {
                // find runs on each try, since the page fragment may not exist yet.
                page = find(home.supportFragmentManager)
                page?.view?.findViewById<RecyclerView>(R.id.rl_notifications)?.adapter?.itemCount == 10
            }
            val list = page!!.requireView().findViewById<RecyclerView>(R.id.rl_notifications)
            assertEquals(10, list.adapter!!.itemCount)
            assertEquals(View.VISIBLE, list.visibility)

            // Scrolled to its end, the list loads the next page.
            list.smoothScrollToPosition(9)
            // Each try advances the main looper by 100 ms so the smooth scroll moves on; the wait
            // ends once all 15 are loaded.
            TestSupport.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); list.adapter!!.itemCount == 15 }
            assertEquals(15, list.adapter!!.itemCount)
        }
    }

    @Test
    @Config(qualifiers = "h1200dp") // a tall phone: the profile's header leaves the default screen's pages no room
    fun theOwnProfileTabsShowTheCreatedCardsAndComments() {
        freshProcess()
        val server = TestSupport.startApp()
        val me = signedIn(server, RuntimeEnvironment.getApplication(), "writer")
        synchronized(server) {
            me.userhandle = "writer${me.loginId}"
            // Two cards by the same writer on book 101; only the second goes into likedCards,
            // giving the adapter one liked and one unliked row.
            val card = CardRecord(server.newId(), 101, me.loginId, "Quotes", "The Lantern Keeper", "A line I wrote", "#112233", "#445566")
            server.cards[card.cardId] = card
            val liked = CardRecord(server.newId(), 101, me.loginId, "Quotes", "The Lantern Keeper", "A line I liked", "#112233", "#445566")
            server.cards[liked.cardId] = liked
            me.likedCards[liked.cardId] = 1L
            // The comment goes on whichever card the server's map yields first; the comments tab
            // only needs its text.
            val comment = CommentRecord(server.newId(), server.cards.values.first().cardId, "My own remark", me.loginId, System.currentTimeMillis())
            server.comments[comment.id] = comment
        }
        // Set on the shared networkLiveData before the home screen is built, so the tabs start
        // from this value.
        SessionManagerHelper.getInstance().networkLiveData.value = true

        onProfileTabs { home ->
            for ((tab, page, shown) in listOf(Triple(2, CreatedCardsFragment::class.java, "A line I wrote"), Triple(3, CommentsFragment::class.java, "My own remark"))) {
                home.findViewById<TabLayout>(R.id.tabs).getTabAt(tab)!!.select()
                TestSupport.waitFor {
                    // Each try advances the looper by 100 ms and lays out the window, so the
                    // selected page is attached and its texts can be read.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); home.window.decorView.layOut()
                    find(home.supportFragmentManager, page)?.view?.let { shown in texts(it) } == true
                }
                assertTrue("tab $tab", find(home.supportFragmentManager, page)?.view?.let { shown in texts(it) } == true)
            }
            // A row that showed the liked card, bound to the other one as a scrolled list reuses rows, shows no heart.
            val rows = find(home.supportFragmentManager, CreatedCardsFragment::class.java)!!.requireView()
                .findViewById<RecyclerView>(R.id.categoryRecyclerView)
            val cards = rows.adapter as CardsListAdapter
            // indexOfFirst picks the first liked and the first unliked card from the adapter's
            // current list. The liked row's holder must be on screen:
            // findViewHolderForAdapterPosition gives null otherwise, and the cast would throw.
            val holder = rows.findViewHolderForAdapterPosition(cards.differ.currentList.indexOfFirst { it.likeStatus }) as CardsListAdapter.ViewHolder
            // bindViewHolder runs the adapter's bind on that same holder with the unliked card's
            // position.
            cards.bindViewHolder(holder, cards.differ.currentList.indexOfFirst { !it.likeStatus })
            // compoundDrawables[0] is the left drawable of likesCount; null means no heart is
            // drawn.
            assertNull(holder.itemView.findViewById<TextView>(R.id.likesCount).compoundDrawables[0])
        }
    }

    /** Opens the Account tab from the home screen, waits for the profile's four tabs and runs [check]. */
    private fun onProfileTabs(check: (BottomNavigationActivity) -> Unit) =
        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { screen ->
            val home = screen.get()
            home.findViewById<View>(R.id.navAccount).performClick()
            // Four tabs mark the profile page as built; until then the TabLayout may be absent,
            // hence the safe call.
            TestSupport.waitFor { home.findViewById<TabLayout>(R.id.tabs)?.tabCount == 4 }
            check(home)
        }

    /**
     * Shortcut for the notifications page, used by the notifications test.
     */
    private fun find(fm: FragmentManager): NotificationsFragment? = find(fm, NotificationsFragment::class.java)

    /**
     * Visits the fragments of fm in order. A fragment of the page class is returned at once;
     * otherwise its child fragments are searched before its next sibling. takeIf gives null for a
     * non-matching fragment and casting null gives null, so the elvis falls through to the
     * recursive search. The first match wins, and null means the tree holds none.
     */
    private fun <T : Fragment> find(fm: FragmentManager, page: Class<T>): T? = fm.fragments.asSequence()
        .mapNotNull { f: Fragment -> page.cast(f.takeIf { page.isInstance(it) }) ?: find(f.childFragmentManager, page) }.firstOrNull()
}
