/*
 * Feeds push messages straight into the messaging service and checks the system notification it
 * posts, then opens the notification's tap intent as an activity. One test covers a follow
 * message, whose follower comes from the server's notification list. The other covers a like
 * message, which is shown only while the social notifications setting is on and which opens the
 * liked card. Notifications are read from the shadow notification manager, and the service is
 * built and destroyed by hand around each test.
 */
package co.oblatia.android.profile

import android.app.NotificationManager
import android.content.Context
import android.widget.TextView
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.notifications.FirebaseMessageService
import co.oblatia.android.profilecreation.NotificationCardActivity
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppConstants
import co.oblatia.server.Account
import co.oblatia.server.NotificationRecord
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    @Test
    fun aFollowMessageIsShownAsANotificationWhoseTapOpensTheFollowersProfile() {
        freshProcess()
        val server = TestSupport.startApp()
        val app = RuntimeEnvironment.getApplication()
        val me = signedIn(server, app, "followed")
        // Social notifications are switched on first so the follow message is not suppressed.
        UserAccountPrefsHelper.getInstance(app).updateNotifications(AppConstants.SOCIAL_NOTIFICATIONS, true)
        // A second account whose handle includes this reader's login id, so the handle the test
        // looks for is its own.
        val fan = Account(server.newId(), "", null, "Finn", "Fan").apply { userhandle = "finn${me.loginId}" }
        synchronized(server) {
            server.accounts[fan.loginId] = fan
            // The push data below names only the type, so the follower shown on tap can only come
            // from this record on the server.
            me.notifications.add(NotificationRecord("FOLLOW", fan.loginId, System.currentTimeMillis()))
        }

        val service = Robolectric.buildService(FirebaseMessageService::class.java).create()
        service.get().onMessageReceived(RemoteMessage.Builder("sender@fcm").addData("notification_type", "FOLLOW").build())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        TestSupport.waitFor { notifications.allNotifications.isNotEmpty() }

        // Robolectric does not fire a PendingIntent when a notification is tapped, so the intent
        // it wraps is started directly. single() also checks that exactly one notification was
        // posted.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        Robolectric.buildActivity(ThirdPartyProfileActivity::class.java, tap).setup().use { screen ->
            val profile = screen.get()
            // The follower's handle appears once the profile has loaded from the server.
            TestSupport.waitFor { profile.findViewById<TextView>(R.id.thirdPartyHandle).text.toString() == fan.userhandle }
            assertEquals(fan.userhandle, profile.findViewById<TextView>(R.id.thirdPartyHandle).text.toString())
        }
        service.destroy()
    }

    @Test
    fun aLikeMessageIsShownOnlyWithSocialNotificationsOnAndItsTapOpensTheLikedCard() {
        freshProcess()
        val server = TestSupport.startApp()
        val app = RuntimeEnvironment.getApplication()
        signedIn(server, app, "liked")
        val card = synchronized(server) { server.cards.values.first() }
        val message = RemoteMessage.Builder("sender@fcm").addData("notification_type", "LIKE")
            .addData("card_id", card.cardId.toString()).addData("firstName", "Lea").build()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val service = Robolectric.buildService(FirebaseMessageService::class.java).create()

        UserAccountPrefsHelper.getInstance(app).updateNotifications(AppConstants.SOCIAL_NOTIFICATIONS, false)
        service.get().onMessageReceived(message)
        // With the setting off this wait runs out its limit and returns without failing, and the
        // assertion then confirms nothing was posted.
        TestSupport.waitFor(1) { notifications.allNotifications.isNotEmpty() }
        assertEquals(0, notifications.allNotifications.size)

        UserAccountPrefsHelper.getInstance(app).updateNotifications(AppConstants.SOCIAL_NOTIFICATIONS, true)
        // The same message is sent again, now with the setting on, so the setting alone decides
        // whether it is shown.
        service.get().onMessageReceived(message)
        TestSupport.waitFor { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        // The notification text is built from the firstName field of the message data.
        assertEquals("Lea liked your card", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())

        val tap = shadowOf(shown.contentIntent).savedIntent
        Robolectric.buildActivity(NotificationCardActivity::class.java, tap).setup().use { screen ->
            val cardScreen = screen.get()
            TestSupport.waitFor { cardScreen.findViewById<TextView>(R.id.cardContentText).text.toString() == card.content }
            assertEquals(card.content, cardScreen.findViewById<TextView>(R.id.cardContentText).text.toString())
        }
        // The service is destroyed by hand because it was created outside any use block.
        service.destroy()
    }
}
