/*
 * Tests the reading and listening screen reached from the book overview against the test server.
 * It covers reading the free daily book with the picked chapter uploaded, audio playback and the
 * mini player's progress, the download gate, a subscriber reading offline, highlighting text into
 * card creation, kept reader settings with resume, and the player controls with their notification
 * service. tapOnOverview opens the overview, waits for the book's details, drains earlier starts,
 * taps one action and returns the intent that tap started. onPages builds BookPagesActivity from
 * that intent, runs a check and closes it. readPage reads the current pager position from the
 * screen's only ReadBookPagesFragment.
 */
package co.oblatia.android.book

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.CardCreation.Ui.CardCreationMainActivity
import androidx.fragment.app.FragmentActivity
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BookPagesActivity
import co.oblatia.android.activity.IRMainNagActivity
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.texts
import co.oblatia.android.discover.viewWithText
import co.oblatia.android.fragment.ReadBookPagesFragment
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.PlayerNotificationService
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookTheme
import co.oblatia.android.model.BooksItem
import com.google.android.material.slider.Slider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class BookPagesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    @Before
    fun newProcess() = freshProcess()

    /** Opens the overview of a title as a list row does, waits for the server's details, taps [action] and closes it. */
    private fun tapOnOverview(bookId: Long, objectId: String, action: Int): Intent? {
        SessionManagerHelper.getInstance().intentExtraBookObj = BooksItem(bookId = bookId, objectId = objectId)
        Robolectric.buildActivity(BookOverViewActivity::class.java).setup().use { c ->
            val overview = c.get()
            // Either signal counts as loaded: the handed-over book gaining text, or the contents
            // header turning visible.
            TestSupport.waitFor { overview.window.decorView.layOut(); SessionManagerHelper.getInstance().intentExtraBookObj?.text?.isNotEmpty() == true || overview.findViewById<View>(R.id.contentsHeader)!!.visibility == View.VISIBLE }
            while (shadowOf(app).nextStartedActivity != null) continue
            tap(overview.findViewById(action)!!)
            // Idling the main looper runs the work the click posted, so an activity it starts is
            // queued before the return. The return sits inside use, so the overview is closed
            // first.
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedActivity
        }
    }

    /** Runs [check] on the pages screen the intent opens, then closes it. */
    private fun <T> onPages(intent: Intent, check: (BookPagesActivity) -> T): T =
        Robolectric.buildActivity(BookPagesActivity::class.java, intent).setup().use { c -> check(c.get()) }

    private fun readPage(pages: FragmentActivity) =
        pages.supportFragmentManager.fragments.filterIsInstance<ReadBookPagesFragment>().single().getCurrentViewPagerItemPos()

    @Test
    fun aReaderReadsTheFreeDailyBookAndThePickedChapterReachesTheServer() {
        val account = signedIn(server, app, "pages")
        val pages = tapOnOverview(101, "bk101", R.id.readActionIcon)!!
        assertEquals(BookPagesActivity::class.java.name, pages.component?.className)
        onPages(pages) { screen ->
            val root = screen.window.decorView
            // The first chapter's title showing means the pages have loaded.
            TestSupport.waitFor { root.layOut(); texts(root).any { "The Storm" in it } }
            assertTrue(texts(root).toString(), texts(root).any { "The Storm" in it })
            // The index lists the chapters; the second one is picked.
            tap(screen.findViewById(R.id.actionBookIndex)!!)
            // Laid out again so the index list binds its rows before one is looked up by its text.
            root.layOut()
            tap(viewWithText(screen.findViewById(R.id.contentsIndexRecyclerView)!!, "The Ship")!!)
            assertEquals(1, readPage(screen))
            // The upload runs in the screen's view-model scope, so it is awaited while the screen is open.
            TestSupport.waitFor(30) { server.accounts[account.loginId]?.progress?.get(101L)?.progressJson?.contains("bk101_t2") == true }
        }
        assertTrue(server.accounts[account.loginId]!!.progress[101L]!!.progressJson.contains("bk101_t2"))
    }

    @Test
    fun listeningPlaysTheServersAudioOnlyForTheFreeDailyBookAndTheMiniPlayerSendsItsProgress() {
        val account = signedIn(server, app, "listen")
        // Every media the shadow player opens reports 60,000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Title 103 is not free, so listening to it must not open the pages screen.
        val locked = tapOnOverview(103, "bk103", R.id.listenActionIcon)
        assertNotEquals(BookPagesActivity::class.java.name, locked?.component?.className)

        val pages = tapOnOverview(101, "bk101", R.id.listenActionIcon)!!
        // fragment_id 1 makes the pages screen open on listening rather than reading.
        assertEquals(1, pages.getIntExtra("fragment_id", 0))
        onPages(pages) {
            val player = AudioPlayerHelper.getInstance(app).getExoPlayer()!!
            TestSupport.waitFor { player.playbackState == Player.STATE_READY }
            val first = player.getCurrentMediaItem()!!.localConfiguration!!.uri.toString()
            // The audio address carries a signing policy in its query.
            assertTrue(first, "/audio/bk101_1.wav?Policy=" in first)
            // The address opens at the server: it was signed for today's free book.
            assertEquals(200, (URL(first).openConnection() as HttpURLConnection).responseCode)
            assertTrue(player.playWhenReady)
            assertTrue(AudioPlayerHelper.getInstance(app).isPlaying)
        }

        // On another screen the mini player shows the book; closing it sends the listening progress.
        SessionManagerHelper.getInstance().intentExtraBookObj = BooksItem(bookId = 103, objectId = "bk103")
        Robolectric.buildActivity(BookOverViewActivity::class.java).setup().use { c ->
            val panel = c.get().findViewById<View>(R.id.slidingUpPanelLayout)!!
            assertTrue(panel.isShown)
            assertTrue(texts(panel).toString(), "The Lantern Keeper" in texts(panel))
            tap(panel.findViewById(R.id.globalPlayClose)!!)
            assertFalse(panel.isShown)
        }
        TestSupport.waitFor { server.accounts[account.loginId]?.progress?.get(101L)?.progressJson?.contains("bk101_a1") == true }
        assertTrue(server.accounts[account.loginId]!!.progress[101L]!!.progressJson.contains("bk101_a1"))
        // Closing the mini player also clears the shared playing state.
        assertEquals(null, SessionManagerHelper.getInstance().audioPlayingLiveData.value)
    }

    @Test
    fun anUnpaidReaderCannotDownloadABook() {
        signedIn(server, app, "nodownload")
        onPages(tapOnOverview(101, "bk101", R.id.readActionIcon)!!) { screen ->
            tap(screen.findViewById(R.id.bookMoreOptions)!!)
            // The popup's download item is fired directly through its menu id.
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.addToDownloads, 0)
            // The condition never holds, so this only lets the bound pass while the toast is
            // posted.
            TestSupport.waitFor(2) { false }
            assertEquals(app.getString(R.string.subscription_expired_toast), ShadowToast.getTextOfLatestToast())
        }
        assertFalse(UserAccountPrefsHelper.getInstance(app).isBookInDownloads("bk101"))
    }

    @Test
    fun aSubscriberDownloadsABookAndReadsItWithNoNetwork() {
        val account = signedIn(server, app, "download")
        val token = "dl-${System.nanoTime()}"
        server.acceptedPurchaseTokens.add(token)
        // clear drops any earlier billing state before the product details are awaited.
        val billing = IRBillingManager.getInstance(app).apply { clear() }
        TestSupport.waitFor(5) { billing.getAppSkuDetailsList().isNotEmpty() }
        BillingClient.completePurchaseFlowForTest(BillingClient.ProductType.SUBS, Purchase(
            """{"productId":"${IRBillingManager.SKU_YEARLY_ID}","purchaseToken":"$token","orderId":"GPA.$token","purchaseState":0,"autoRenewing":true,"acknowledged":false,"purchaseTime":${System.currentTimeMillis()}}""", ""))
        // Purchases are cleared in finally because this class has no @After doing it, so a failed
        // flow cannot leave the purchase for another test.
        try {
            Robolectric.buildActivity(IRMainNagActivity::class.java).setup().use { c ->
                tap(c.get().findViewById(R.id.tryOblatiaBtn0)!!)
                TestSupport.waitFor { c.get().isFinishing }
            }
        } finally {
            BillingClient.clearPurchasesForTest()
        }
        // Seconds times 1000, so the server's subscription runs past now.
        assertTrue(server.accounts[account.loginId]!!.expiration * 1000 > System.currentTimeMillis())

        // The download runs the app's worker, which fetches each chapter's audio with the signed policy.
        tapOnOverview(103, "bk103", R.id.addRemoveBookDownload)
        val prefs = UserAccountPrefsHelper.getInstance(app)
        TestSupport.waitFor(30) { prefs.isBookInDownloads("bk103") }
        val audio = prefs.getDownloadedBook("bk103")!!.audio!!
        // One file per chapter of title 103, and each must hold more than 1000 bytes.
        assertEquals(2, audio.size)
        assertTrue(audio.all { File(it.localFileUrl!!).length() > 1000 })

        // With the network gone, the downloaded book opens from the overview and its chapter shows.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Dropping the active network alone does not change the app's state; the broadcast after
        // it updates networkLiveData.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        TestSupport.waitFor { SessionManagerHelper.getInstance().networkLiveData.value == false }
        onPages(tapOnOverview(103, "bk103", R.id.readActionIcon)!!) { screen ->
            val root = screen.window.decorView
            TestSupport.waitFor { root.layOut(); texts(root).any { "easiest way down" in it } }
            assertTrue(texts(root).toString(), texts(root).any { "easiest way down" in it })
            // The no-network layout stays hidden because the chapter is read from the download.
            assertFalse(screen.findViewById<View>(R.id.noNetworkLayout).isShown)
        }
    }

    @Test
    fun highlightedTextOpensCardCreationWithThatText() {
        signedIn(server, app, "highlight")
        UserAccountPrefsHelper.getInstance(app).updateCardTutorialPref(true)
        val card = onPages(tapOnOverview(101, "bk101", R.id.readActionIcon)!!) { screen ->
            val root = screen.window.decorView
            TestSupport.waitFor { root.layOut(); texts(root).any { "The Storm" in it } }
            // Two seconds of looper time let posted page work finish before the page is laid out.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            root.layOut()
            // The pager's first child is the RecyclerView that holds its pages, so its first page
            // can be found.
            val pager = screen.findViewById<ViewGroup>(R.id.contentViewPager).getChildAt(0) as RecyclerView
            val page = pager.findViewHolderForAdapterPosition(0)!!.itemView
            val text = page.findViewById<TextView>(R.id.contentPageItem)
            // The reader selects the first words; touching the selection shows the highlight bar.
            assertTrue(text.requestFocus())
            // The selection runs to the first space at or after index 10; for "The storm came in"
            // that space is at 14, selecting "The storm came". With no such space indexOf gives -1
            // and substring throws.
            val selected = text.text.substring(0, text.text.indexOf(' ', 10))
            Selection.setSelection(text.text as Spannable, 0, selected.length)
            // A touch down inside the selection brings up the highlight bar.
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            assertTrue(page.findViewById<View>(R.id.selectedRelative).isShown)
            tap(page.findViewById(R.id.selectedRelative))
            // Both the card intent and the selected text leave the screen, so the card screen's
            // quote can be compared after it closes.
            shadowOf(app).nextStartedActivity!! to selected
        }
        assertEquals(CardCreationMainActivity::class.java.name, card.first.component?.className)
        Robolectric.buildActivity(CardCreationMainActivity::class.java, card.first).setup().use { c ->
            val quote = c.get().findViewById<TextView>(R.id.et_quotes)
            TestSupport.waitFor { quote.text.isNotEmpty() }
            // The quote field holds the selection without surrounding whitespace.
            assertEquals(card.second.trim(), quote.text.toString())
        }
    }

    /** A new process reads the reader's settings from this app's preferences again. */
    private fun forgetBookTheme(): BookTheme {
        // Clears the private static instance by reflection, so the next getInstance builds a fresh
        // one from the saved preferences.
        BookTheme::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        return BookTheme.getInstance(app)
    }

    @Test
    fun fontThemeAndBrightnessAreKeptAndTheNextOpenResumesAtTheLastChapter() {
        signedIn(server, app, "theme")
        // The third theme row tapped below is expected to be this last theme.
        val dark = forgetBookTheme().getThemesList().last()
        var brightness = 0f
        onPages(tapOnOverview(101, "bk101", R.id.readActionIcon)!!) { screen ->
            val root = screen.window.decorView
            TestSupport.waitFor { root.layOut(); texts(root).any { "The Storm" in it } }
            // Moving to the next chapter makes chapter index 1 the place the next open must resume
            // at.
            tap(screen.findViewById(R.id.actionForward)!!)
            TestSupport.waitFor(2) { false }
            tap(screen.findViewById(R.id.actionAlphabet)!!)
            root.layOut()
            screen.findViewById<Slider>(R.id.adjustFontSize).value = 24f
            // The reader drags the brightness slider to its middle.
            val slider = screen.findViewById<Slider>(R.id.adjustBrightness)
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
                slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.width / 2f, slider.height / 2f, 0))
            brightness = slider.value
            // The bound confirms the drag landed mid-slider; the value is later checked as a
            // fraction of 255.
            assertTrue(brightness in 50f..200f)
            tap((screen.findViewById<RecyclerView>(R.id.themesRecyclerView)).getChildAt(2))
        }
        // Forgotten again so the second open reads every setting back from preferences.
        forgetBookTheme()
        onPages(tapOnOverview(101, "bk101", R.id.readActionIcon)!!) { screen ->
            val root = screen.window.decorView
            TestSupport.waitFor { root.layOut(); texts(root).any { "The Ship" in it } }
            assertEquals(1, readPage(screen))
            tap(screen.findViewById(R.id.actionAlphabet)!!)
            assertEquals(24f, screen.findViewById<Slider>(R.id.adjustFontSize).value)
            val page = (screen.findViewById<ViewGroup>(R.id.contentViewPager).getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)!!.itemView
            // Text size is in pixels: 24 sp times the scaled density, so a density of 2.0 gives
            // 48.
            assertEquals(24f * app.resources.displayMetrics.scaledDensity, page.findViewById<TextView>(R.id.contentPageItem).textSize)
            assertEquals(Color.parseColor(dark.backgroundColor), (screen.findViewById<View>(R.id.parentLayout).background as ColorDrawable).color)
            // The window brightness is the truncated slider value over 255: for 127.5 that is 127
            // / 255, about 0.498.
            assertEquals(brightness.toInt() / 255f, screen.window.attributes.screenBrightness)
        }
    }

    @Test
    fun speedSeekAndNextChapterReachThePlayerAndTheNotificationShowsTheTitleWhileTheServiceRuns() {
        signedIn(server, app, "controls")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val pages = tapOnOverview(101, "bk101", R.id.listenActionIcon)!!
        val player = AudioPlayerHelper.getInstance(app).getExoPlayer()!!
        onPages(pages) { screen ->
            val root = screen.window.decorView
            TestSupport.waitFor { player.playbackState == Player.STATE_READY }
            root.layOut()
            tap(screen.findViewById(R.id.audioSpeedView)!!)
            // One tap on the speed control raises the player to 1.25 times.
            assertEquals(1.25f, player.playbackParameters.speed)
            // The reader drags the seek bar to its middle.
            val seekBar = screen.findViewById<SeekBar>(R.id.audioSeekBar)
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
                seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, seekBar.width / 2f, seekBar.height / 2f, 0))
            // The seek bar's progress after the drag is the target position in milliseconds; over
            // 10,000 shows the drag moved it well past the start.
            val target = seekBar.progress.toLong()
            assertTrue(target > 10_000)
            TestSupport.waitFor(2) { false }
            // After the pause the player must sit within two seconds past the target.
            assertTrue("${player.currentPosition}", player.currentPosition in target..target + 2_000)
            tap(screen.findViewById(R.id.actionForward)!!)
            // Forward moves to the next media item, the second chapter's audio.
            assertEquals(1, player.currentWindowIndex)
            assertTrue("/audio/bk101_2.wav?Policy=" in player.getCurrentMediaItem()!!.localConfiguration!!.uri.toString())
            TestSupport.waitFor(2) { false }
            assertTrue(texts(root).toString(), "The Ship" in texts(root))
        }
        // The player's notification service, started with the book, shows the playing title.
        val service = shadowOf(app).nextStartedService!!
        assertEquals(PlayerNotificationService::class.java.name, service.component?.className)
        // Started with flags 0 and start id 1.
        val running = Robolectric.buildService(PlayerNotificationService::class.java, service).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        TestSupport.waitFor { notifications.allNotifications.isNotEmpty() }
        // single holds the service to exactly one notification.
        val shown = notifications.allNotifications.single().extras
        assertEquals("The Lantern Keeper", shown.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The player outlives the service; once the service is destroyed, a pause posts no notification
        // and no receiver of the service's stays registered.
        running.destroy()
        player.pause()
        // The condition never holds, so this only gives the pause time to post anything.
        TestSupport.waitFor(1) { false }
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction("com.google.android.exoplayer.rewind") })
    }
}
