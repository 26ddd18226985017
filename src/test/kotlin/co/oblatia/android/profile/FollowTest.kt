/*
 * Follows and unfollows another reader from ThirdPartyProfileActivity, checking both the buttons
 * on screen and the follower's follows map on the server. Each test adds a second Account to the
 * server under its lock and opens the profile by one of two Intent forms. It advances the main
 * looper past the screen's tap delay, then clicks the buttons directly with performClick. The
 * second test holds the profile answer through heldPaths, so the follow is made before the profile
 * arrives.
 */
package co.oblatia.android.profile

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.model.UserProfileResult
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.server.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FollowTest {
    @Test
    fun anotherReadersProfileIsFollowedAndUnfollowed() {
        freshProcess()
        val server = TestSupport.startApp()
        val app = RuntimeEnvironment.getApplication()
        val me = signedIn(server, app, "follower")
        // Built here and stored in server.accounts below, so the profile screen can load it by its
        // login id.
        val other = Account(server.newId(), "", null, "Olga", "Writer").apply { userhandle = "olga${me.loginId}" }
        synchronized(server) { server.accounts[other.loginId] = other }

        // As a comment's author name opens the profile (CommentsActivity.OnProfileClicked).
        val intent = Intent(app, ThirdPartyProfileActivity::class.java)
            .putExtra("profileLoginId", other.loginId.toString()).putExtra("isFromCardStack", true)
        Robolectric.buildActivity(ThirdPartyProfileActivity::class.java, intent).setup().use { screen ->
            val activity = screen.get()
            // The handle on screen shows the profile's data has arrived from the server.
            TestSupport.waitFor { activity.findViewById<TextView>(R.id.thirdPartyHandle).text.toString() == other.userhandle }
            assertEquals(other.userhandle, activity.findViewById<TextView>(R.id.thirdPartyHandle).text.toString())

            // The buttons take a tap only half a second after the clock's start, as any real tap is.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            activity.findViewById<View>(R.id.followBtn).performClick()
            // The following button turning visible marks the follow as done; the server's map is
            // then read under its lock.
            TestSupport.waitFor { activity.findViewById<View>(R.id.followingBtn).visibility == View.VISIBLE }
            assertTrue(synchronized(server) { me.follows.containsKey(other.loginId) })

            activity.findViewById<View>(R.id.followingBtn).performClick()
            // The unfollow takes two clicks: the following button, then unFollow.
            activity.findViewById<View>(R.id.unFollow).performClick()
            TestSupport.waitFor { activity.findViewById<View>(R.id.followBtn).visibility == View.VISIBLE }
            assertFalse(synchronized(server) { me.follows.containsKey(other.loginId) })
            // After the unfollow only the follow button shows.
            assertEquals(View.GONE, activity.findViewById<View>(R.id.followingBtn).visibility)
        }
    }

    @Test
    fun followTappedWhileTheProfileIsStillComingIsDone() {
        freshProcess()
        val server = TestSupport.startApp()
        val app = RuntimeEnvironment.getApplication()
        val me = signedIn(server, app, "follower")
        val other = Account(server.newId(), "", null, "Olga", "Writer").apply { userhandle = "olga${me.loginId}" }
        synchronized(server) { server.accounts[other.loginId] = other }
        // The profile's answer is on its way until the server lets it go.
        server.heldPaths += "/user/${other.loginId}/profile"

        // As a search result opens the profile (SearchProfileExtrasInit).
        val found = UserProfileResult(userprofile = profileDataPref(firstname = "Olga", lastname = "Writer", login_id = other.loginId, userhandle = other.userhandle))
        // The Intent carries the search result, so the screen starts from it while the profile
        // request is held.
        val intent = Intent(app, ThirdPartyProfileActivity::class.java).putExtra("profileData", found).putExtra("position", 0)
        Robolectric.buildActivity(ThirdPartyProfileActivity::class.java, intent).setup().use { screen ->
            val activity = screen.get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The progress layout still showing proves the profile has not arrived when follow is
            // tapped.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBarLayout).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.followingBtn).visibility)
            activity.findViewById<View>(R.id.followBtn).performClick()
            TestSupport.waitFor { activity.findViewById<View>(R.id.followingBtn).visibility == View.VISIBLE }
            // The follow must complete and swap the buttons while the profile answer is still
            // held.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.followingBtn).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.followBtn).visibility)
            assertTrue(synchronized(server) { me.follows.containsKey(other.loginId) })

            // Releasing the held path lets the profile answer through, after which the progress
            // layout must hide.
            server.heldPaths.clear()
            TestSupport.waitFor { activity.findViewById<View>(R.id.progressBarLayout).visibility == View.GONE }
            assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBarLayout).visibility)
        }
    }
}
