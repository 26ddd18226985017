/*
 * Checks four settings screens on their own: dark mode, both feedback forms and the in-app web
 * page. The dark mode test flips the switches through a helper that opens and closes the screen.
 * It then checks the global night mode, the screen's kept switch states and how the home screen
 * behind it is drawn again. The feedback tests fill the form, send it and find the resulting mail
 * on the server by a sender address unique to the run. The web page test checks the loaded address
 * and that a mailto link goes to an email chooser.
 */
package co.oblatia.android.settings

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.CannotFindBookFeedbackActivity
import co.oblatia.android.activity.DarkModeActivity
import co.oblatia.android.activity.IRWebViewActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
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
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Home's bar colour and its Discover tab's icon, once home is made again and has drawn. */
    private fun barLooks(home: BottomNavigationActivity): Pair<Int, Int> {
        // The condition never holds, so this only lets time pass for home to be made again and
        // drawn.
        TestSupport.waitFor(1) { false }
        val bar = home.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!
        // Gives colour 0 when the background is not a plain colour drawable. The icon is
        // identified by the resource id the shadow drawable was made from.
        return ((bar.background as? ColorDrawable)?.color ?: 0) to shadowOf(bar.menu.findItem(R.id.navDiscover).icon).createdFromResId
    }

    /** Opens the dark mode screen, taps each switch to the state given, and closes the screen. */
    private fun setDarkMode(vararg taps: Pair<Int, Boolean>) =
        Robolectric.buildActivity(DarkModeActivity::class.java).setup().use { screen ->
            for ((id, on) in taps) {
                // Setting isChecked fires the switch's listener, which changes the mode.
                screen.get().findViewById<SwitchMaterial>(id)!!.isChecked = on
                // Lets the mode change and anything it triggers run before the next switch.
                TestSupport.waitFor(1) { false }
            }
        }

    @Test
    fun darkModeSwitchesChangeAndKeepTheNightModeAndHomeFollows() {
        TestSupport.startApp()
        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { home ->
            setDarkMode(R.id.btnSystemDarkSwitch to false, R.id.btndarkReleaseSwitch to true)
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            // Home behind it is made again, dark.
            val dark = app.getColor(R.color.darkfree_card_daily_bg)
            // Home's bar must take the dark colour and the dark Discover icon.
            assertEquals(dark to R.drawable.discover_menu_tab_selector_dark, barLooks(home.get()))

            // Opened again, the screen shows what was kept.
            Robolectric.buildActivity(DarkModeActivity::class.java).setup().use { again ->
                assertTrue(again.get().findViewById<SwitchMaterial>(R.id.btndarkReleaseSwitch)!!.isChecked)
                // Both switch states must survive closing and reopening the screen.
                assertEquals(false, again.get().findViewById<SwitchMaterial>(R.id.btnSystemDarkSwitch)!!.isChecked)
            }
            // With system-follow already off, turning dark off must force night mode off.
            setDarkMode(R.id.btndarkReleaseSwitch to false)
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
            val (bar, icon) = barLooks(home.get())
            // After the switch to light mode, the bar must no longer use the dark colour and the
            // icon must be the plain selector.
            assertTrue(bar != dark && icon == R.drawable.discover_menu_tab_selector)
        }
    }

    @Test
    fun feedbackMessageReachesTheServer() {
        val server = TestSupport.startApp()
        // A sender address unique to the run, so the single() lookups below match this test's mail
        // alone.
        val from = "reader-${System.nanoTime()}@example.com"
        val screen = Robolectric.buildActivity(CannotFindBookFeedbackActivity::class.java,
            Intent(app, CannotFindBookFeedbackActivity::class.java)
                .putExtra("extra_source", CannotFindBookFeedbackActivity.ACCOUNT_LET_US_KNOW)).setup().get()
        // Lets the form finish setting up before fields are filled.
        TestSupport.waitFor(2) { false }
        screen.findViewById<EditText>(R.id.feedbacFromMail)!!.setText(from)
        screen.findViewById<EditText>(R.id.commentsEditor)!!.setText("Please add more poetry")
        // Taps count from half a second after the clock's start, as on a phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.findViewById<View>(R.id.sendFeedbackBtn)!!.performClick()
        // The screen closes once the send has gone through, so waiting for it to finish covers the
        // request.
        TestSupport.waitFor { screen.isFinishing }
        // single() fails if no mail or more than one mail has this sender in its body.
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
        // The words are appended rather than set, so the pre-filled text stays in front of them.
        screen.findViewById<EditText>(R.id.commentsEditor)!!.append(" by R. Mendel")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screen.findViewById<View>(R.id.sendFeedbackBtn)!!.performClick()
        TestSupport.waitFor { screen.isFinishing }
        val mail = server.mails.single { it.body.contains(from) }
        // The body must hold the pre-filled phrase with the title and then the appended words, as
        // one run of text.
        assertTrue(mail.body, mail.body.contains("I am looking for: clockwork by R. Mendel"))
    }

    @Test
    fun webPageLoadsTheUrlItIsGivenAndHandsMailtoLinksToAnEmailChooser() {
        val url = "https://example.com/faq"
        val screen = Robolectric.buildActivity(IRWebViewActivity::class.java,
            Intent(app, IRWebViewActivity::class.java).putExtra("web_url", url)).setup().get()
        val webView = screen.findViewById<WebView>(R.id.webView)!!
        // The screen must load exactly the address it was given in web_url.
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // Calls the page's own client hook directly, as the web view would for a tapped mailto
        // link.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "mailto:help@example.com")
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser must wrap a send intent, which routes the link to a mail app.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // The screen is finished by hand because it was built outside any use block.
        screen.finish()
    }
}
