/*
 * Robolectric tests of the home screen's bottom bar and of where the splash sends the reader for
 * shared links, for a link made by the app's own share code and for a tapped deep-link push, plus
 * the upload of the push token. Each test begins from TestSupport.startApp and the tutorial flag
 * set in setUp. It builds activities with Robolectric's controllers and learns which screen came
 * next by polling the application shadow's queue of started activities through
 * TestSupport.waitFor. The book screen gets its book through the SessionManagerHelper singleton
 * rather than the intent, so tests read and reset that shared field.
 */
package co.oblatia.android.start

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.BookCardsViewActivity
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.activity.PlayListViewAllActivity
import co.oblatia.android.activity.SplashScreenActivity
import co.oblatia.android.fragment.CardsFragmentSwipe
import co.oblatia.android.fragment.DiscoverFragment
import co.oblatia.android.fragment.LatestAccountFragment
import co.oblatia.android.fragment.LibraryFragment
import co.oblatia.android.fragment.SearchFragment
import co.oblatia.android.helper.PreferenceHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.notifications.FirebaseMessageService
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.utils.ExperimentConstants
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeAndLinksTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.startApp()
        // Marks the tutorial as seen, so the splash routes links or goes home instead of opening
        // the tutorial as it does on a first run.
        PreferenceHelper.set(PreferenceHelper.defaultPrefs(app), "tutorial_screen", true)
    }

    /**
     * Looks among the fragments in R.id.container for the visible one; single throws unless
     * exactly one is visible, so two tabs shown at once, or none, also fail the test.
     */
    private fun shownTab(home: BottomNavigationActivity): Class<*> =
        home.supportFragmentManager.fragments.single { !it.isHidden && it.id == R.id.container }.javaClass

    @Test
    fun homeOpensTheTabNamedByFragmentIdAndTheBarSwitchesTabs() {
        // fragment_id 3 picks the search tab, which the two asserts below check on both the bar
        // and the container.
        val start = Intent(app, BottomNavigationActivity::class.java).putExtra("fragment_id", 3)
        Robolectric.buildActivity(BottomNavigationActivity::class.java, start).setup().use { c ->
            val home = c.get()
            val bar = home.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!
            assertEquals(R.id.navSearch, bar.selectedItemId)
            assertEquals(SearchFragment::class.java, shownTab(home))
            // Each pair is a bar item and the fragment class it must show; setting selectedItemId
            // from code acts like a tap on that item.
            for ((item, tab) in listOf(R.id.navLibrary to LibraryFragment::class.java, R.id.navCards to CardsFragmentSwipe::class.java,
                    R.id.navAccount to LatestAccountFragment::class.java, R.id.navDiscover to DiscoverFragment::class.java)) {
                bar.selectedItemId = item
                // The condition never holds, so this call only lets the wait's limit pass, giving
                // the tab change set off by the selection time to finish before the check.
                TestSupport.waitFor(1) { false }
                assertEquals(tab, shownTab(home))
            }
        }
    }

    @Test
    fun aHomeScreenUnderASecondOneStillSwitchesTabsOnceThatOneCloses() {
        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use { c ->
            // A card's author name opens a second home screen over the first; back closes it.
            val second = Intent(app, BottomNavigationActivity::class.java).putExtra("fragment_id", 3)
            // close() takes the second screen through pause, stop and destroy while the first is
            // still alive, as pressing back on it would.
            Robolectric.buildActivity(BottomNavigationActivity::class.java, second).setup().close()
            val home = c.get()
            home.findViewById<BottomNavigationView>(R.id.bottomNavigation)!!.selectedItemId = R.id.navLibrary
            TestSupport.waitFor(1) { false }
            assertEquals(LibraryFragment::class.java, shownTab(home))
        }
    }

    /** Opens the splash on a shared link and returns the screen it starts. */
    private fun openLink(query: String): Intent {
        // %24 in the query is a URL-encoded '$', so the splash reads keys such as $share_req_type
        // and $share_req_value.
        val link = Uri.parse("https://oblatia.app.link/s?$query")
        Robolectric.buildActivity(SplashScreenActivity::class.java,
            Intent(Intent.ACTION_VIEW, link, app, SplashScreenActivity::class.java)).setup().use {
            var next: Intent? = null
            // nextStartedActivity removes the intent it returns from the shadow's queue, so the
            // loop stops at the first screen the splash starts.
            TestSupport.waitFor { next = shadowOf(app).nextStartedActivity; next != null }
            // Returning inside use closes the splash controller before the caller checks the
            // intent.
            return next!!
        }
    }

    @Test
    fun sharedLinksOpenTheBookCardsListAndListGridScreens() {
        // A Book link with $share_req_value 101 opens the book screen; the title comes from
        // $og_title and reaches that screen through the session singleton, not an extra.
        val book = openLink("%24canonical_identifier=book%2F101&%24share_req_type=Book&%24og_title=The+Lantern+Keeper&%24share_req_value=101")
        assertEquals(BookOverViewActivity::class.java.name, book.component?.className)
        assertEquals("The Lantern Keeper", SessionManagerHelper.getInstance().intentExtraBookObj?.title)

        // For a Card link, $share_req_value 201 becomes last_viewed_card_id, $share_book_id 101
        // becomes selected_book_id and $share_book_obj_id bk101 becomes object_id.
        val cards = openLink("%24canonical_identifier=card%2F201&%24share_req_type=Card&%24share_req_value=201" +
            "&%24share_book_id=101&%24share_book_obj_id=bk101")
        assertEquals(BookCardsViewActivity::class.java.name, cards.component?.className)
        assertEquals(101L, cards.getLongExtra("selected_book_id", 0))
        assertEquals(201L, cards.getLongExtra("last_viewed_card_id", 0))
        assertEquals("bk101", cards.getStringExtra("object_id"))

        // Lists are shown only to the lists experiment's variant 1; variant 0 goes home.
        val list = "%24canonical_identifier=list%2F301&%24share_req_type=List&%24og_title=Stories+by+the+Sea&%24share_req_value=301"
        assertEquals(BottomNavigationActivity::class.java.name, openLink(list).component?.className)
        TestSupport.startWithVariant(ExperimentConstants.EXPERIMENT_LIST_ANDROID, 1)
        val listScreen = openLink(list)
        assertEquals(PlayListOverviewActivity::class.java.name, listScreen.component?.className)
        assertEquals(301L, listScreen.getLongExtra("list_id", 0))
        assertEquals("Stories by the Sea", listScreen.getStringExtra("List name"))

        // A List_Category link passes $share_req_value on as the grid's category url, decoded from
        // lists%2Fsea to lists/sea.
        val grid = openLink("%24canonical_identifier=lists%2Fsea&%24share_req_type=List_Category&%24og_title=Sea" +
            "&%24share_req_value=lists%2Fsea")
        assertEquals(PlayListViewAllActivity::class.java.name, grid.component?.className)
        assertEquals("lists/sea", grid.getStringExtra("selected_category_url"))
    }

    @Test
    fun aSharedCardLinkWhoseCardIdIsNoNumberOpensHome() {
        // The card id morning-light cannot be read as a number, so the splash falls back to home
        // instead of opening the cards.
        val next = openLink("%24canonical_identifier=card%2Fmorning-light&%24share_req_type=Card&%24share_req_value=morning-light" +
            "&%24share_book_id=101&%24share_book_obj_id=bk101")
        assertEquals(BottomNavigationActivity::class.java.name, next.component?.className)
    }

    @Test
    fun aBookLinkTheAppSharedResolvesToTheSplashWhichOpensTheBook() {
        val book = BooksItem(bookId = 101, objectId = "bk101", title = "The Lantern Keeper")
        SessionManagerHelper.getInstance().intentExtraBookObj = book
        val shared = Robolectric.buildActivity(BookOverViewActivity::class.java).setup().use { c ->
            while (shadowOf(app).nextStartedActivity != null) continue
            ShareUtils.shareBook(c.get(), book)
            var chooser: Intent? = null
            TestSupport.waitFor { chooser = shadowOf(app).nextStartedActivity; chooser != null }
            // The chooser wraps the send intent in EXTRA_INTENT; its EXTRA_TEXT is the link the
            // app shares.
            chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        }
        // Cleared so that the asserts after the splash runs can only pass if the splash set the
        // book again from the link.
        SessionManagerHelper.getInstance().intentExtraBookObj = null
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(shared))
        // Robolectric answers this from the manifest's intent filters, so the list shows which
        // activities claim the shared URL.
        val found = app.packageManager.queryIntentActivities(view, 0).map { it.activityInfo.name }
        assertEquals(listOf(SplashScreenActivity::class.java.name), found)
        Robolectric.buildActivity(SplashScreenActivity::class.java, view.setClassName(app, found.single())).setup().use {
            var next: Intent? = null
            TestSupport.waitFor { next = shadowOf(app).nextStartedActivity; next != null }
            assertEquals(BookOverViewActivity::class.java.name, next?.component?.className)
            assertEquals("bk101", SessionManagerHelper.getInstance().intentExtraBookObj?.objectId)
            assertEquals("The Lantern Keeper", SessionManagerHelper.getInstance().intentExtraBookObj?.title)
        }
    }

    @Test
    fun homeSendsTheInstallsPushTokenToTheSignedInReader() {
        freshProcess()
        // me is the account on the test server whose fcmId is checked below.
        val me = signedIn(TestSupport.server, app, "push")
        Robolectric.buildActivity(BottomNavigationActivity::class.java).setup().use {
            // The app keeps the token once the server has answered the upload.
            TestSupport.waitFor { UserAccountPrefsHelper.getInstance(app).fcmToken.isNotEmpty() }
        }
        val token = FirebaseMessaging.getInstance().token.result
        // Read under the server object's lock, as the account is written while a request is
        // served.
        assertEquals(token, synchronized(TestSupport.server) { me.fcmId })
        assertEquals(token, UserAccountPrefsHelper.getInstance(app).fcmToken)
    }

    @Test
    fun aDeepLinkPushOpensTheSplashWithTheLinkDataItReads() {
        val linkData = "{\"\$canonical_identifier\":\"book/102\",\"\$share_req_type\":\"Book\"," +
            "\"\$og_title\":\"Salt and Stars\",\"\$share_req_value\":\"102\"}"
        val service = Robolectric.buildService(FirebaseMessageService::class.java).create().get()
        // A data message of type deeplink whose url holds the link JSON; the service answers it by
        // posting a notification.
        service.onMessageReceived(RemoteMessage.Builder("app").addData("type", "deeplink").addData("url", linkData).build())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The last notification posted is this push's; the saved intent of its content
        // PendingIntent is what a tap would start.
        val tap = shadowOf(shadowOf(manager).allNotifications.last().contentIntent).savedIntent
        assertEquals(SplashScreenActivity::class.java.name, tap.component?.className)

        // Branch reports the tapped push as a clicked link that names no content, so the splash
        // routes by the link data the push put on the intent.
        tap.data = Uri.parse("https://oblatia.app.link/push?~channel=push")
        Robolectric.buildActivity(SplashScreenActivity::class.java, tap).setup().use {
            var next: Intent? = null
            TestSupport.waitFor { next = shadowOf(app).nextStartedActivity; next != null }
            assertEquals(BookOverViewActivity::class.java.name, next?.component?.className)
            assertEquals("Salt and Stars", SessionManagerHelper.getInstance().intentExtraBookObj?.title)
        }
    }
}
