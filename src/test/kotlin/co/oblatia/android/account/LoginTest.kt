/*
 * Drives the log-in form on the home screen's account tab against a server started for the test.
 * One activity and one account are used for three attempts in a row: no e-mail, a wrong password,
 * then the right one. Each attempt needs the form the one before it left in place. The account is
 * put straight into the server's map under its lock. The last attempt is checked through the prefs
 * helper and the server's session map.
 */
package co.oblatia.android.account

import android.widget.EditText
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.server.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun emptyEmailAndWrongPasswordAreRefusedAndTheRightOneOpensASession() {
        // Clears the prefs helper and cookies left by an earlier test in this JVM, so the stored
        // e-mail read below can only come from this log-in.
        freshProcess()
        val server = TestSupport.startApp()
        // The nanosecond clock keeps this address apart from accounts made earlier on the same
        // server.
        val email = "reader${System.nanoTime()}@mail.example"
        val account = Account(server.newId(), email, "secret-pass", "Ada", "Reader")
        // The server's maps are written under its lock, and they are read under it again at the
        // end.
        synchronized(server) { server.accounts[account.loginId] = account }

        val controller = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<android.view.View>(R.id.navAccount).performClick()
        // The tab's content appears only after the click is handled, so the test polls for the
        // log-in entry instead of reading it at once.
        TestSupport.waitFor { activity.findViewById<android.view.View>(R.id.accountlogin) != null }
        activity.findViewById<android.view.View>(R.id.accountlogin).performClick()
        TestSupport.waitFor { activity.findViewById<android.view.View>(R.id.accountBtnWithBg) != null }

        // An empty e-mail is answered on the field, with no request.
        activity.findViewById<EditText>(R.id.passwordEditText).setText("secret-pass")
        activity.findViewById<android.view.View>(R.id.accountBtnWithBg).performClick()
        assertEquals("Please enter valid Email", activity.findViewById<EditText>(R.id.emailEditText).error?.toString())
        // A null latest dialog shows that the field check alone refused the attempt.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        activity.findViewById<EditText>(R.id.emailEditText).setText(email)
        activity.findViewById<EditText>(R.id.passwordEditText).setText("wrong-pass")
        activity.findViewById<android.view.View>(R.id.accountBtnWithBg).performClick()
        // The wait ends only once the dialog's message has text, not just once a dialog exists.
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.isNotEmpty() == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Invalid username and password.", dialog.findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        dialog.dismiss()

        activity.findViewById<EditText>(R.id.passwordEditText).setText("secret-pass")
        activity.findViewById<android.view.View>(R.id.accountBtnWithBg).performClick()
        val prefs = UserAccountPrefsHelper.getInstance(activity)
        // Success shows up as the prefs helper holding the new e-mail, so the checks wait on that.
        TestSupport.waitFor { prefs.emailFromAccount == email }
        assertEquals(email, prefs.emailFromAccount)
        assertTrue(synchronized(server) { server.sessions.containsValue(account.loginId) })
        controller.close()
    }
}
