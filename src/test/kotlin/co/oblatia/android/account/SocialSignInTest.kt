/*
 * Tests Google and Facebook sign-in and the Facebook link row in Settings, with both services set
 * up inside the test. Google's account is placed directly on GoogleSignIn. Facebook's comes from a
 * Graph user plus a token handed to the next login. The @After method clears both so that no test
 * sees another's signed-in user. Each test reaches its button through accountTab and then checks
 * the server's account, its session and the prefs helper.
 */
package co.oblatia.android.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.discover.texts
import co.oblatia.android.helper.UserAccountPrefsHelper
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SocialSignInTest {
    @After
    fun signOutOfTheServices() {
        GoogleSignIn.signedInAccount = null
        AccessToken.setCurrentAccessToken(null)
    }

    /** Facebook's login screen hands back a token of a user the Graph API knows. */
    private fun facebookUser(email: String): String {
        // The nanosecond suffix gives every call its own Facebook id in GraphRequest.users.
        val id = "fb${System.nanoTime()}"
        GraphRequest.users[id] = JSONObject().put("id", id).put("name", "Fay Book").put("email", email)
            .put("first_name", "Fay").put("last_name", "Book")
        // 3_600_000 ms puts the token's dates one hour after now.
        val later = Date(System.currentTimeMillis() + 3_600_000)
        // The token is handed to the next login rather than set now, so it appears only once the
        // app starts a Facebook login.
        LoginManager.getInstance().giveTokenToNextLogin(AccessToken("token-$id", "app", id, listOf("email", "public_profile"), later, later))
        return id
    }

    private fun accountTab(home: BottomNavigationActivity, button: Int) {
        home.findViewById<View>(R.id.navAccount).performClick()
        // The tab's content appears after the click is handled, so the button is waited for before
        // it is tapped.
        TestSupport.waitFor { home.findViewById<View>(button) != null }
        home.findViewById<View>(button).performClick()
    }

    @Test
    fun googleSignInOpensASessionFromTheIdToken() {
        freshProcess()
        val server = TestSupport.startApp()
        val email = "gia${System.nanoTime()}@mail.example"
        val enc = Base64.getUrlEncoder().withoutPadding()
        val claims = """{"email":"$email","given_name":"Gia","family_name":"Google"}"""
        // The ID token is three dot-separated parts, each base64url without padding: a header, the
        // claims carrying the e-mail and names, and the literal sig as its last part.
        val idToken = enc.encodeToString("""{"alg":"RS256"}""".toByteArray()) + "." + enc.encodeToString(claims.toByteArray()) + ".sig"
        GoogleSignIn.signedInAccount = GoogleSignInAccount("g1", email, "Gia Google", idToken)
        val controller = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup()
        val home = controller.get()

        accountTab(home, R.id.googleSigninButton)
        // The Google screen was started for a result, and returning RESULT_OK for that same intent
        // is what lets the home screen go on with the account.
        val signIn = shadowOf(home).nextStartedActivityForResult
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, Intent())
        TestSupport.waitFor { UserAccountPrefsHelper.getInstance(home).emailFromAccount == email }

        assertEquals(email, UserAccountPrefsHelper.getInstance(home).emailFromAccount)
        synchronized(server) {
            val account = server.accounts.values.single { it.email == email }
            assertEquals("Gia", account.firstname)
            // A session for this account's id shows that a log-in happened, not only an account
            // creation.
            assertTrue(server.sessions.containsValue(account.loginId))
        }
        controller.close()
    }

    @Test
    fun facebookSignInMakesTheAccountFromTheFacebookProfile() {
        freshProcess()
        val server = TestSupport.startApp()
        val email = "fay${System.nanoTime()}@mail.example"
        val facebookId = facebookUser(email)
        val controller = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup()
        val home = controller.get()

        accountTab(home, R.id.facebookLoginbutton)
        // No result is fed back here, since the token given to the next login completes the
        // Facebook flow.
        TestSupport.waitFor { UserAccountPrefsHelper.getInstance(home).emailFromAccount == email }

        assertEquals(email, UserAccountPrefsHelper.getInstance(home).emailFromAccount)
        synchronized(server) {
            val account = server.accounts.values.single { it.email == email }
            // The Graph user's id must end up stored on the server's account.
            assertEquals(facebookId, account.facebookId)
            assertEquals("Fay", account.firstname)
            assertTrue(server.sessions.containsValue(account.loginId))
        }
        controller.close()
    }

    /** Opens Settings from home's profile tab and returns its Facebook link row, once shown. */
    private fun facebookLinkRow(home: BottomNavigationActivity): TextView {
        accountTab(home, R.id.profileSettings)
        // The row is waited on until it is shown, not merely present in the view tree.
        TestSupport.waitFor { home.findViewById<View>(R.id.linkWithFBAcc)?.isShown == true }
        return home.findViewById(R.id.linkWithFBAcc)
    }

    @Test
    fun settingsLinkAndThenUnlinkFacebook() {
        freshProcess()
        val server = TestSupport.startApp()
        val me = signedIn(server, RuntimeEnvironment.getApplication(), "linker")
        // The Facebook user shares the signed-in reader's e-mail.
        val facebookId = facebookUser(me.email)
        val controller = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup()
        val home = controller.get()
        val link = facebookLinkRow(home)

        // The first tap links, and the row switching to the unlink text marks the end of the
        // request.
        link.performClick()
        TestSupport.waitFor { link.text == home.getString(R.string.unlink_with_fb_account) }
        assertEquals(facebookId, synchronized(server) { me.facebookId })
        assertEquals(home.getString(R.string.unlink_with_fb_account), link.text.toString())

        // A second tap on the same row unlinks, and the server's facebookId returns to null.
        link.performClick()
        TestSupport.waitFor { link.text == home.getString(R.string.link_with_fb_account) }
        assertNull(synchronized(server) { me.facebookId })
        assertEquals(home.getString(R.string.link_with_fb_account), link.text.toString())
        controller.close()
    }

    @Test
    fun settingsRefusesAFacebookAccountLinkedToAnotherReader() {
        freshProcess()
        val server = TestSupport.startApp()
        val other = signedIn(server, RuntimeEnvironment.getApplication(), "other")
        // The second signedIn call replaces the session cookie and the stored account, so me is
        // the reader the app acts for.
        val me = signedIn(server, RuntimeEnvironment.getApplication(), "linker")
        // The Facebook id is already held by the other reader, so linking it to me has to be
        // refused.
        synchronized(server) { other.facebookId = facebookUser(me.email) }
        val controller = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup()
        val home = controller.get()
        val link = facebookLinkRow(home)

        link.performClick()
        val failed = home.getString(R.string.facebook_linked_failed)
        TestSupport.waitFor { failed in texts(home.window.decorView) }
        // The collected texts are the assertion message, so a failure shows what was on screen.
        assertTrue(texts(home.window.decorView).toString(), failed in texts(home.window.decorView))
        // After the refusal, the row keeps its link text and the server keeps me unlinked.
        assertEquals(home.getString(R.string.link_with_fb_account), link.text.toString())
        assertNull(synchronized(server) { me.facebookId })
        controller.close()
    }
}
