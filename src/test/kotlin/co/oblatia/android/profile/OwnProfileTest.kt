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
import co.oblatia.android.profilecreation.NotificationsFragment
import co.oblatia.server.Account
import co.oblatia.server.NotificationRecord
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OwnProfileTest {
    @Test
    fun theAccountTabShowsTheServersProfileAndCountsAndListsTheFollowers() {
        freshProcess()
        val server = TestSupport.startApp()
        val me = signedIn(server, RuntimeEnvironment.getApplication(), "owner")
        val fan = Account(server.newId(), "", null, "Fay", "Fan").apply { userhandle = "fay${me.loginId}" }
        synchronized(server) {
            me.userhandle = "owner${me.loginId}"; me.description = "Collects first lines."
            server.accounts[fan.loginId] = fan
            fan.follows[me.loginId] = System.currentTimeMillis()
        }

        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { screen ->
            val home = screen.get()
            home.findViewById<View>(R.id.navAccount).performClick()
            TestSupport.waitFor { home.findViewById<TextView>(R.id.tv_userName)?.text?.contains(me.userhandle) == true &&
                home.findViewById<TextView>(R.id.tv_followersCount).text.toString() == "1" }

            assertEquals("Ann Reader", home.findViewById<TextView>(R.id.tv_profileName).text.toString())
            assertEquals(true, home.findViewById<TextView>(R.id.tv_userName).text.contains(me.userhandle))
            assertEquals("Collects first lines.", home.findViewById<TextView>(R.id.tv_bio).text.toString())
            assertEquals("1", home.findViewById<TextView>(R.id.tv_followersCount).text.toString())

            home.findViewById<View>(R.id.followersLayout).performClick()
            val opened = generateSequence { shadowOf(home).nextStartedActivity }
                .first { it.component?.className == FollowUsersActivity::class.java.name }
            Robolectric.buildActivity(FollowUsersActivity::class.java, opened).setup().use { followers ->
                val rows = followers.get().findViewById<RecyclerView>(R.id.followUsersRecyclerview)
                TestSupport.waitFor { rows.adapter!!.itemCount == 1 }
                assertEquals(1, rows.adapter!!.itemCount)
            }
        }
    }

    @Test
    fun theNotificationsTabShowsTheServersNotifications() {
        freshProcess()
        val server = TestSupport.startApp()
        val me = signedIn(server, RuntimeEnvironment.getApplication(), "noticed")
        val fan = Account(server.newId(), "", null, "Nia", "Fan").apply { userhandle = "nia${me.loginId}" }
        synchronized(server) {
            server.accounts[fan.loginId] = fan
            me.notifications.add(NotificationRecord("FOLLOW", fan.loginId, System.currentTimeMillis()))
        }

        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { screen ->
            val home = screen.get()
            home.findViewById<View>(R.id.navAccount).performClick()
            TestSupport.waitFor { home.findViewById<TabLayout>(R.id.tabs)?.tabCount == 4 }
            home.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
            shadowOf(Looper.getMainLooper()).idle()
            var page: NotificationsFragment? = null
            TestSupport.waitFor {
                page = find(home.supportFragmentManager)
                page?.view?.findViewById<RecyclerView>(R.id.rl_notifications)?.adapter?.itemCount == 1
            }
            val list = page!!.requireView().findViewById<RecyclerView>(R.id.rl_notifications)
            assertEquals(1, list.adapter!!.itemCount)
            assertEquals(View.VISIBLE, list.visibility)
        }
    }

    private fun find(fm: FragmentManager): NotificationsFragment? = fm.fragments.asSequence()
        .mapNotNull { f: Fragment -> f as? NotificationsFragment ?: find(f.childFragmentManager) }.firstOrNull()
}
