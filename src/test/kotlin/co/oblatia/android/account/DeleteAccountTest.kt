/*
 * Signs a new account in against BackendServer, opens DeleteAccountActivity, taps the delete row
 * and confirms, then checks three places: the server no longer holds the account, the session no
 * longer holds the session_id cookie, and the stored account email is empty. freshProcess has to
 * come before signedIn, and startApp before signedIn, which needs the running server.
 */
package co.oblatia.android.account

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.DeleteAccountActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeleteAccountTest {
    @Test
    fun confirmedDeletionRemovesTheAccountAndClearsTheSession() {
        freshProcess()
        val server = TestSupport.startApp()
        val account = signedIn(server, RuntimeEnvironment.getApplication(), "leaving")

        val controller = Robolectric.buildActivity(DeleteAccountActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(R.id.relative_delete_account).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // waitFor does not fail when its ten seconds run out, so the assertion below is what
        // reports a deletion that never finished.
        TestSupport.waitFor { activity.findViewById<TextView>(R.id.deleteAccountText).text == activity.getString(R.string.got_it) }

        assertEquals(activity.getString(R.string.got_it), activity.findViewById<TextView>(R.id.deleteAccountText).text.toString())
        // Read under the server's monitor, the same lock signedIn takes when it writes accounts.
        assertFalse(synchronized(server) { server.accounts.containsKey(account.loginId) })
        assertFalse(SessionManagerHelper.getInstance().cookiesSet.containsKey("session_id"))
        assertEquals("", UserAccountPrefsHelper.getInstance(activity).emailFromAccount)
        controller.close()
    }
}
