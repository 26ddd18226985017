/*
 * Checks that liking the top card of the Cards tab reaches the server, whether by tapping the like
 * button or by dragging the card upward. likeTheTopCard signs in and marks the device online, both
 * in the session helper and in WorkManager's network tracker. It then opens the tab, records which
 * server card is on top, runs the given like action and pauses the activity. The test passes once
 * that card's id is in the account's liked cards. online is called again after the pause. The
 * failure message lists the WorkManager work infos tagged "CardSaved".
 */
package co.oblatia.android.cards

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import org.robolectric.Shadows.shadowOf
import android.view.View
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.discover.layOut
import co.oblatia.android.discover.tap
import co.oblatia.android.discover.texts
import co.oblatia.android.helper.SessionManagerHelper
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CardsTabTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSupport.startApp()

    /** A validated network, as the system's connectivity monitor reports it to WorkManager's network constraint. */
    private fun online() {
        // Cast to WorkManagerImpl to reach its workTaskExecutor, which Trackers.getInstance takes.
        val workManager = androidx.work.WorkManager.getInstance(app) as androidx.work.impl.WorkManagerImpl
        androidx.work.impl.constraints.trackers.Trackers.getInstance(app, workManager.workTaskExecutor)
            .networkStateTracker.apply {
                // A change of state reaches the constraint listeners, whatever an earlier test left.
                setState(androidx.work.impl.constraints.NetworkState(false, false, false, true))
                // NetworkState takes connected, validated, metered and not-roaming in that order.
                // The first state is disconnected; this one is connected, validated and unmetered,
                // so the change is from offline to a usable network.
                setState(androidx.work.impl.constraints.NetworkState(true, true, false, true))
            }
    }

    /** A signed-in reader likes the top card of the Cards tab by [like] and leaves the tab: the like reaches the server. */
    private fun likeTheTopCard(like: (root: View, stack: CardStackView) -> Unit) {
        freshProcess()
        val me = signedIn(server, app)
        SessionManagerHelper.getInstance().networkLiveData.value = true
        online()
        val intent = Intent(app, BottomNavigationActivity::class.java).putExtra("fragment_id", 5)
        Robolectric.buildActivity(BottomNavigationActivity::class.java, intent).setup().use { c ->
            val root = c.get().window.decorView
            val stack = root.findViewById<CardStackView>(R.id.cardStackView)
            TestSupport.waitFor { root.layOut(); (stack.adapter?.itemCount ?: 0) > 0 }
            val top = (stack.layoutManager as CardStackLayoutManager).topPosition
            val shown = texts(stack.layoutManager!!.findViewByPosition(top)!!)
            // The server card whose content is among the texts of the top view is the one whose
            // like is awaited.
            val card = server.cards.values.first { it.content in shown }
            like(root, stack)
            c.pause()
            // The network state is pushed again after the pause, so work queued on leaving the tab
            // sees a fresh change.
            online()
            TestSupport.waitFor { card.cardId in me.likedCards }
            assertTrue("" + card.cardId + androidx.work.WorkManager.getInstance(app).getWorkInfosByTag("CardSaved").get(), card.cardId in me.likedCards)
        }
    }

    @Test
    fun likedCardIsLikedOnTheNextFetch() = likeTheTopCard { root, _ ->
        tap(root.findViewById<View>(R.id.likeButton))
        // Only checks that the button is still shown after the tap; that the like arrives is
        // checked by likeTheTopCard.
        assertTrue(root.findViewById<View>(R.id.likeButton).isShown)
    }

    @Test
    fun cardSwipedUpByHandIsLikedToo() = likeTheTopCard { _, stack ->
        // A finger drags the top card up the screen and lets go.
        val t = SystemClock.uptimeMillis()
        // x is the stack's horizontal centre, and y is a fraction of its height. For a 1000 px
        // tall stack the finger goes down at 800 px, moves to 700 and then 200, and lifts at 200:
        // a 600 px drag upward.
        val x = stack.width / 2f
        listOf(MotionEvent.ACTION_DOWN to 0.8f, MotionEvent.ACTION_MOVE to 0.7f, MotionEvent.ACTION_MOVE to 0.2f, MotionEvent.ACTION_UP to 0.2f)
            .forEach { (action, y) -> stack.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y * stack.height, 0)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // topPosition 1 means the card at position 0 has left the top of the stack.
        assertEquals(1, (stack.layoutManager as CardStackLayoutManager).topPosition)
    }
}
