/*
 * Drives the settings page the way a signed-in reader reaches it, from the profile's gear on the
 * home screen, and checks what its controls do. The tests check that switch changes reach the
 * server and survive a new home screen, that each link row starts the expected activity, and that
 * visible rows carry real words rather than text spelled from their view ids. The last two tests
 * reset library singletons by reflection to mimic a new process: one for the rating prompt, which
 * should appear on a later launch, and one for analytics, which should run under the stored
 * subject. The home helper and openSettings are used in that order in every settings test.
 */
package co.oblatia.android.settings

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.CannotFindBookFeedbackActivity
import co.oblatia.android.activity.DeleteAccountActivity
import co.oblatia.android.activity.ForgotPasswordActivity
import co.oblatia.android.activity.IRWebViewActivity
import co.oblatia.android.analytics.AnalyticsManager
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.discover.tap
import co.oblatia.android.fragment.CommonProfileFragment
import co.oblatia.android.fragment.SettingsFragment
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.firebase.analytics.FirebaseAnalytics
import hotchemi.android.rate.AppRate
import io.branch.referral.Branch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Opens home with fragment_id 4, which these tests expect to show the signed-in profile, since
     * openSettings looks for its gear.
     */
    private fun home(): ActivityController<BottomNavigationActivity> =
        Robolectric.buildActivity(BottomNavigationActivity::class.java,
            Intent(app, BottomNavigationActivity::class.java).putExtra("fragment_id", 4)).setup()

    /**
     * Opens settings from the signed-in profile's gear, as the user does, once the profile has come:
     * a profile answer still on its way would store its settings over a change made in between.
     */
    private fun openSettings(home: BottomNavigationActivity): SettingsFragment {
        // all() is true when no profile fragment exists, so the gear being shown is what makes the
        // wait hold back until the profile is on screen.
        TestSupport.waitFor {
            home.findViewById<View>(R.id.profileSettings)?.isShown == true &&
                home.supportFragmentManager.fragments.filterIsInstance<CommonProfileFragment>()
                    .all { ViewModelProvider(it)[CommonProfileViewModel::class.java].userProfileResponse.value is IRNetworkResult.Success }
        }
        tap(home.findViewById(R.id.profileSettings)!!)
        // Waits until the settings fragment is visible, not just added, before its view is used.
        TestSupport.waitFor { home.supportFragmentManager.fragments.any { it is SettingsFragment && it.isVisible } }
        return home.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
    }

    @Test
    fun notificationAndHapticSwitchesAreKept() {
        val server = TestSupport.startApp()
        freshProcess()
        val account = signedIn(server, app)
        // A user name, as the sign-up wizard leaves one.
        account.userhandle = "reader${account.loginId}"
        home().use { c ->
            val settings = openSettings(c.get()).requireView()
            // Setting isChecked fires the switch's change listener as a tap would.
            settings.findViewById<SwitchMaterial>(R.id.btnHapticSwitch)!!.isChecked = false
            settings.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch)!!.isChecked = false
            // Only the release switch is checked on the server; the haptic switch is checked by
            // the second home below.
            TestSupport.waitFor { !account.notifyNewBook }
        }
        assertEquals(false, account.notifyNewBook)
        // A new home and settings page must read back both switches as off.
        home().use { c ->
            val settings = openSettings(c.get()).requireView()
            assertEquals(false, settings.findViewById<SwitchMaterial>(R.id.btnHapticSwitch)!!.isChecked)
            assertEquals(false, settings.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch)!!.isChecked)
        }
    }

    @Test
    fun settingsLinksOpenTheirPages() {
        val server = TestSupport.startApp()
        freshProcess()
        signedIn(server, app)
        home().use { c ->
            val settings = openSettings(c.get()).requireView()
            // Taps the row and returns the next activity the application started. Each call takes
            // one intent off the queue, so the checks follow the tap order.
            val opened = { id: Int -> tap(settings.findViewById(id)!!); shadowOf(app).nextStartedActivity }

            val faq = opened(R.id.subscriptionFaqLogin)
            assertEquals(IRWebViewActivity::class.java.name, faq.component?.className)
            // The FAQ row opens the in-app web screen with the FAQ address in its web_url extra.
            assertEquals("https://reader.example/faq", faq.getStringExtra("web_url"))

            // The share row starts a chooser whose wrapped intent is a send of the app's share
            // text.
            val share = opened(R.id.shareOblatiaApp).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals(app.getString(R.string.share_oblatia_app_text), share.getStringExtra(Intent.EXTRA_TEXT))

            val facebook = opened(R.id.fbLikeOblatiaApp)
            // The social page row opens a view intent with the page address as its data.
            assertEquals(Intent.ACTION_VIEW, facebook.action)
            assertEquals("https://www.facebook.com/exampleapp/", facebook.dataString)

            val support = opened(R.id.needSupport)
            assertEquals(CannotFindBookFeedbackActivity::class.java.name, support.component?.className)
            // The default of -1 makes a missing extra fail the check.
            assertEquals(CannotFindBookFeedbackActivity.NEED_SUPPORT, support.getIntExtra("extra_source", -1))

            assertEquals(DeleteAccountActivity::class.java.name, opened(R.id.deleteAccount).component?.className)
            assertEquals(ForgotPasswordActivity::class.java.name, opened(R.id.changePassword).component?.className)
        }
    }

    @Test
    fun settingsRowsAndSwitchesShowWordsNotTheirIds() {
        val server = TestSupport.startApp()
        freshProcess()
        signedIn(server, app)
        home().use { c ->
            val shown = mutableListOf<TextView>()
            val tapped = mutableListOf<View>()
            fun collect(v: View) {
                // A view counts as tappable when it is shown and has a click listener or is a
                // switch-like button. Image-only controls are left out. Clickable groups are still
                // walked for their children.
                if (v.isShown && (v.hasOnClickListeners() || v is CompoundButton) && v !is ImageView) tapped += v
                if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
                else if (v is TextView && v.isShown) shown += v
            }
            // Joins the text of every descendant with no separator, so a row whose only text sits
            // in a child still counts as having words.
            fun words(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString("") { words(v.getChildAt(it)) }
                else (v as? TextView)?.text?.toString().orEmpty()
            val settings = openSettings(c.get()).requireView()
            collect(settings)
            // Views without an id get an empty name, which yields no id-like words.
            val name = { v: View -> if (v.id == View.NO_ID) "" else app.resources.getResourceEntryName(v.id) }
            // The rows a reader taps and the switches carry words.
            assertTrue(tapped.size >= 15)
            tapped.forEach { assertTrue(name(it), words(it).isNotBlank()) }
            assertEquals("Log out", settings.findViewById<TextView>(R.id.logoutBtn).text.toString())
            // No text is the view's id spelled out, as "btnReleaseSwitch" read as "Btn release switch".
            shown.forEach {
                // Splits a camel-case or underscored entry name into lower-case words; for
                // example, btnReleaseSwitch becomes btn, release, switch.
                val fromId = name(it).split(Regex("(?<=[a-z0-9])(?=[A-Z])|_")).map { w -> w.lowercase() }
                val idLike = fromId.any { w -> w in setOf("btn", "button", "switch", "text", "view") }
                // The check fails only when the name has an id-like word and the shown text equals
                // those words joined by spaces, as in "btn release switch".
                assertTrue(it.text.toString(), !idLike || it.text.toString().lowercase() != fromId.joinToString(" "))
            }
        }
    }

    @Test
    fun homeAsksForARatingOnTheFourthLaunchThreeDaysAfterInstall() {
        TestSupport.startApp()
        freshProcess()
        // A new process: the prompt's settings object holds the context it was first given.
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        // The first home launch must not prompt.
        home().use { assertNull(ShadowDialog.getLatestDialog()) }
        // Three launches so far, the first four days ago.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
            .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4))
            .putInt("android_rate_launch_times", 3).commit()
        // This launch makes the fourth, four days after install, which meets the test's rule of
        // the fourth launch three or more days after install, so the dialog must show.
        home().use {
            val dialog = ShadowDialog.getLatestDialog()
            assertNotNull(dialog)
            assertTrue(dialog.isShowing)
        }
    }

    @Test
    fun eventsReachFirebaseAndMixpanelUnderTheStoredSubject() {
        TestSupport.startApp()
        freshProcess()
        // The nanoTime suffix makes the subject unique to this run.
        UserAccountPrefsHelper.getInstance(app).updateUserAccountInPrefs(UserAccount(subject = "subject-${System.nanoTime()}"))
        val subject = UserAccountPrefsHelper.getInstance(app).userAccount!!.subject
        // A new process: the app starts with the stored account.
        AnalyticsManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        (app as OblatiaApp).onCreate()

        assertEquals(subject, FirebaseAnalytics.getInstance(app).userId)
        // The dollar sign is escaped so Kotlin reads the key literally.
        assertEquals(subject, Branch.getInstance().requestMetadata["\$mixpanel_distinct_id"])
        AnalyticsUtils.logFeedbackOpenEvent(app)
        // The condition never holds, so this wait only lets time pass while the event is logged.
        TestSupport.waitFor(2) { false }
        assertEquals("Feedback_screen_opened", FirebaseAnalytics.getInstance(app).loggedEvents.last().first)
    }
}
