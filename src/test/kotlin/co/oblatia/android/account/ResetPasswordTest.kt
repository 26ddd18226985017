/*
 * Puts an account directly on the server and submits its address on the forgot-password screen.
 * The test passes only if the server recorded a mail of kind reset sent to exactly that one
 * address. The dialog must also show the fixed confirmation text.
 */
package co.oblatia.android.account

import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.ForgotPasswordActivity
import co.oblatia.server.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest {
    @Test
    fun aKnownAddressGetsTheResetMail() {
        freshProcess()
        val server = TestSupport.startApp()
        val email = "forgot${System.nanoTime()}@mail.example"
        // The account is built and stored in one locked block so the server never sees a
        // half-added entry.
        synchronized(server) { Account(server.newId(), email, "secret-pass", "Bo", "Reader").also { server.accounts[it.loginId] = it } }

        val controller = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.emailEditText).setText(email)
        activity.findViewById<View>(R.id.forgotPasswordBtn).performClick()
        // The dialog is the first visible sign that the request finished, so the mail list is read
        // only after it appears.
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }

        assertTrue(server.mails.any { it.kind == "reset" && it.to == listOf(email) })
        assertEquals("Reset password link will be sent to registered email. Please check your mail",
            ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(android.R.id.message).text.toString())
        controller.close()
    }
}
