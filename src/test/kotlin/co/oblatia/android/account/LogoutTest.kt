/*
 * Starts from an account that signedIn has already logged in, then logs out from Settings, which
 * is opened through the account tab, and confirms the dialog. The checks cover the three places
 * the session lives: the server's session map, the e-mail stored in the prefs helper, and the
 * session_id cookie. Opening the account tab again must then show the log-in entry.
 */
package co.oblatia.android.account

import android.view.View
import android.app.AlertDialog
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @Test
    fun loggingOutFromSettingsClosesTheSessionAndShowsTheLoggedOutAccountTab() {
        freshProcess()
        val server = TestSupport.startApp()
        // signedIn sets up the session on both the server and the app, so no log-in form is
        // needed.
        val me = signedIn(server, RuntimeEnvironment.getApplication(), "leaver")

        val controller = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup()
        val home = controller.get()
        home.findViewById<View>(R.id.navAccount).performClick()
        TestSupport.waitFor { home.findViewById<View>(R.id.profileSettings) != null }
        home.findViewById<View>(R.id.profileSettings).performClick()
        TestSupport.waitFor { home.findViewById<View>(R.id.logoutBtn)?.isShown == true }
        home.findViewById<View>(R.id.logoutBtn).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // An empty stored e-mail marks the logout as done, so the checks below wait for it.
        TestSupport.waitFor { UserAccountPrefsHelper.getInstance(home).emailFromAccount.isEmpty() }

        assertFalse(synchronized(server) { server.sessions.containsValue(me.loginId) })
        assertEquals("", UserAccountPrefsHelper.getInstance(home).emailFromAccount)
        assertFalse(SessionManagerHelper.getInstance().cookiesSet.containsKey("session_id"))
        home.findViewById<View>(R.id.navAccount).performClick()
        TestSupport.waitFor { home.findViewById<View>(R.id.accountlogin)?.isShown == true }
        assertEquals(true, home.findViewById<View>(R.id.accountlogin)?.isShown)
        controller.close()
    }
}
