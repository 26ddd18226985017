package co.oblatia.android.profile

import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.viewmodel.CommonProfileViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileSyncTest {
    @Test
    fun theSyncWorkersStoreTheServersProfileAndAccount() {
        freshProcess()
        val server = TestSupport.startApp()
        val app = RuntimeEnvironment.getApplication()
        val me = signedIn(server, app, "synced")
        val prefs = UserAccountPrefsHelper.getInstance(app)
        prefs.updateNotifications(AppConstants.SOCIAL_NOTIFICATIONS, true)
        // Changed on the web since the app last stored them.
        synchronized(server) {
            me.userhandle = "web${me.loginId}"; me.description = "Edited on the web."
            me.notifySocial = false; me.notifyNewBook = true
        }

        // As a log-in enqueues them.
        BookMoreOptionsHelper.getInstance(app).syncUser()
        CommonProfileViewModel(app).requestForUserProfileData()
        // The worker stores the notification settings just after the profile, so the wait covers them too.
        TestSupport.waitFor {
            prefs.getProfileDataInPref()?.userhandle == me.userhandle && prefs.getFirebaseId().isNotEmpty() &&
                !prefs.getNotifications(AppConstants.SOCIAL_NOTIFICATIONS)
        }

        val profile = prefs.getProfileDataInPref()!!
        assertEquals(me.userhandle, profile.userhandle)
        assertEquals("Edited on the web.", profile.description)
        assertFalse(prefs.getNotifications(AppConstants.SOCIAL_NOTIFICATIONS))
        assertTrue(prefs.getNotifications(AppConstants.RELEASE_NOTIFICATIONS))
        // The account's subject is stored as its Firebase id, and sent back to the server as such.
        assertEquals(me.subject, prefs.getFirebaseId())
        TestSupport.waitFor { synchronized(server) { me.firebaseId } == me.subject }
        assertEquals(me.subject, synchronized(server) { me.firebaseId })
    }
}
