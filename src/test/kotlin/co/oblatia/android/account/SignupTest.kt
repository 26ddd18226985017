/*
 * Covers sign-up from the home account tab. A shared helper fills in the form, and each test
 * presses the button itself. The first test follows the profile wizard to the end. Robolectric
 * does not launch started activities, so it builds the wizard by hand from the intent the home
 * screen recorded. It then checks the names, bio and suggested user name on the server's account
 * object. The second test stops the server before the click and checks that the button comes back.
 */
package co.oblatia.android.account

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.UserCreationDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignupTest {
    @Test
    fun signUpThenTheWizardSavesNamesBioAndTheSuggestedUserName() {
        freshProcess()
        val server = TestSupport.startApp()
        val email = "new${System.nanoTime()}@mail.example"

        // signUpWith only fills in the form, and the click below sends it.
        val homeController = signUpWith(email)
        val home = homeController.get()
        home.findViewById<View>(R.id.accountBtnWithBg).performClick()
        val started = shadowOf(home)
        // The wizard is started for a result, so the test waits until that start is recorded.
        TestSupport.waitFor { started.peekNextStartedActivityForResult() != null }
        // single throws unless exactly one account has this e-mail, so a double sign-up would fail
        // here.
        val account = synchronized(server) { server.accounts.values.single { it.email == email } }

        val wizardStart = started.nextStartedActivityForResult
        assertEquals(UserCreationDetailsActivity::class.java.name, wizardStart.intent.component?.className)
        // Robolectric records started activities without running them, so the wizard is built from
        // the recorded intent.
        val wizardController = Robolectric.buildActivity(UserCreationDetailsActivity::class.java, wizardStart.intent).setup()
        val wizard = wizardController.get()
        wizard.findViewById<EditText>(R.id.firstNameEditText).setText("Nora")
        // Adding the account id keeps the last name different on every run.
        wizard.findViewById<EditText>(R.id.lastNameEditText).setText("Newcomer${account.loginId}")
        wizard.findViewById<View>(R.id.nxtBtnNames).performClick()
        TestSupport.waitFor { wizard.findViewById<View>(R.id.btnbioToNext) != null }
        wizard.findViewById<EditText>(R.id.et_Bio).setText("Reads at night.")
        wizard.findViewById<View>(R.id.btnbioToNext).performClick()
        // The suggested user name is read only once it contains the first name in lower case.
        TestSupport.waitFor { wizard.findViewById<TextView>(R.id.signUpSuggName)?.text?.contains("nora") == true }
        val shown = wizard.findViewById<TextView>(R.id.signUpSuggName).text.toString()
        // Finish takes a tap only half a second after the clock's start, as any real tap is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        wizard.findViewById<View>(R.id.accountFinishSignup).performClick()
        TestSupport.waitFor { wizard.isFinishing }

        assertTrue(wizard.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).resultCode)
        synchronized(server) {
            assertEquals("Nora", account.firstname)
            assertEquals("Reads at night.", account.description)
            // The saved handle must start with the first name and appear in the text shown
            // earlier, which ties the server's choice to what the reader saw.
            assertTrue(account.userhandle.startsWith("nora") && shown.contains(account.userhandle))
        }
        wizardController.close()
        homeController.close()
    }

    @Test
    fun aSignUpThatCannotReachTheServerLetsTheReaderTryAgain() {
        freshProcess()
        val server = TestSupport.startApp()
        // use closes the controller even if the block throws.
        signUpWith("offline${System.nanoTime()}@mail.example").use { controller ->
            val button = controller.get().findViewById<TextView>(R.id.accountBtnWithBg)
            // The port is kept so that the same server can come back on it afterwards.
            val port = server.port
            server.stop()
            try {
                button.performClick()
                // Read straight after the click, before any wait, while the request is still
                // pending.
                assertEquals("Creating Account...", button.text.toString())
                TestSupport.waitFor { button.text == "Create Account" }
                assertEquals("Create Account", button.text.toString())
                // The button must be clickable again for the reader to retry.
                assertTrue(button.isClickable)
            } finally {
                // Restarting in finally brings the server back even if an assertion above fails.
                server.start(port)
            }
        }
    }

    /** Opens home's sign-up form and fills it in with [email] and a password. */
    private fun signUpWith(email: String): ActivityController<BottomNavigationActivity> {
        val homeController = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup()
        val home = homeController.get()
        home.findViewById<View>(R.id.navAccount).performClick()
        TestSupport.waitFor { home.findViewById<View>(R.id.accountSignUp) != null }
        home.findViewById<View>(R.id.accountSignUp).performClick()
        TestSupport.waitFor { home.findViewById<View>(R.id.accountBtnWithBg) != null }
        home.findViewById<EditText>(R.id.emailEditText).setText(email)
        home.findViewById<EditText>(R.id.passwordEditText).setText("long-enough-pw")
        return homeController
    }
}
