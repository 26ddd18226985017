package co.oblatia.android.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.CannotFindBookFeedbackActivity
import co.oblatia.android.activity.DarkModeActivity
import co.oblatia.android.activity.IRWebViewActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun darkModeSwitchesChangeAndKeepTheNightMode() {
        TestSupport.startApp()
        val screen = Robolectric.buildActivity(DarkModeActivity::class.java).setup().get()
        screen.findViewById<SwitchMaterial>(R.id.btnSystemDarkSwitch)!!.isChecked = false
        screen.findViewById<SwitchMaterial>(R.id.btndarkReleaseSwitch)!!.isChecked = true
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // Opened again, the screen shows what was kept.
        val again = Robolectric.buildActivity(DarkModeActivity::class.java).setup().get()
        assertTrue(again.findViewById<SwitchMaterial>(R.id.btndarkReleaseSwitch)!!.isChecked)
        assertEquals(false, again.findViewById<SwitchMaterial>(R.id.btnSystemDarkSwitch)!!.isChecked)
        again.findViewById<SwitchMaterial>(R.id.btndarkReleaseSwitch)!!.isChecked = false
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun feedbackMessageReachesTheServer() {
        val server = TestSupport.startApp()
        val from = "reader-${System.nanoTime()}@example.com"
        val screen = Robolectric.buildActivity(CannotFindBookFeedbackActivity::class.java,
            Intent(app, CannotFindBookFeedbackActivity::class.java)
                .putExtra("extra_source", CannotFindBookFeedbackActivity.ACCOUNT_LET_US_KNOW)).setup().get()
        TestSupport.waitFor(2) { false }
        screen.findViewById<EditText>(R.id.feedbacFromMail)!!.setText(from)
        screen.findViewById<EditText>(R.id.commentsEditor)!!.setText("Please add more poetry")
        // Taps count from half a second after the clock's start, as on a phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.findViewById<View>(R.id.sendFeedbackBtn)!!.performClick()
        TestSupport.waitFor { screen.isFinishing }
        val mail = server.mails.single { it.body.contains(from) }
        assertEquals("feedback", mail.kind)
        assertTrue(mail.body.contains("Please add more poetry"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun searchFeedbackSendsWhatTheReaderLeftInThePrefilledEditor() {
        val server = TestSupport.startApp()
        val from = "reader-${System.nanoTime()}@example.com"
        val screen = Robolectric.buildActivity(CannotFindBookFeedbackActivity::class.java,
            Intent(app, CannotFindBookFeedbackActivity::class.java).putExtra("title", "clockwork")
                .putExtra("extra_source", CannotFindBookFeedbackActivity.SEARCH_LET_US_KNOW)).setup().get()
        TestSupport.waitFor(2) { false }
        screen.findViewById<EditText>(R.id.feedbacFromMail)!!.setText(from)
        screen.findViewById<EditText>(R.id.commentsEditor)!!.append(" by R. Mendel")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.findViewById<View>(R.id.sendFeedbackBtn)!!.performClick()
        TestSupport.waitFor { screen.isFinishing }
        val mail = server.mails.single { it.body.contains(from) }
        assertTrue(mail.body, mail.body.contains("I am looking for: clockwork by R. Mendel"))
    }

    @Test
    fun webPageLoadsTheUrlItIsGivenAndHandsMailtoLinksToAnEmailChooser() {
        val url = "https://example.com/faq"
        val screen = Robolectric.buildActivity(IRWebViewActivity::class.java,
            Intent(app, IRWebViewActivity::class.java).putExtra("web_url", url)).setup().get()
        val webView = screen.findViewById<WebView>(R.id.webView)!!
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "mailto:help@example.com")
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        screen.finish()
    }
}
