/*
 * Receives Firebase Cloud Messaging messages and turns their data map into system notifications.
 * onMessageReceived reads two notification prefs and the account email, forwards any "token" value
 * to the server, then routes by the "type" key (book, weblink, deeplink) and by
 * "notification_type" (LIKE, FOLLOW, COMMENT_LIKE, COMMENT_NEW). Book, FOLLOW and comment messages
 * first fetch data on an IO coroutine and post from there, while LIKE, weblink and deeplink
 * messages are posted straight from the payload. Each posted notification gets a random id that is
 * also its PendingIntent request code, and each posting path logs an analytics event. handleIntent
 * turns every incoming intent into a data-only RemoteMessage so all traffic goes through
 * onMessageReceived.
 */
package co.oblatia.android.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import co.oblatia.android.R
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.CommentsActivity
import co.oblatia.android.activity.SplashScreenActivity
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.NotificationCardActivity
import co.oblatia.android.profilecreation.models.Notification
import co.oblatia.android.profilecreation.models.NotificationResponseModel
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.repository.BookRepository
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.FirebaseTokenUtils

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlin.random.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Every builder below passes the literal "Oblatia" as its channel id, which has the same value as
 * this constant.
 */
private const val CHANNEL_ID = "Oblatia"

class FirebaseMessageService : FirebaseMessagingService() {
    /**
     * Wraps the helper object itself; each use calls getInstance(this) on it to reach the
     * per-context preferences.
     */
    private val userAccountPrefsHelper by lazy { UserAccountPrefsHelper }
    private val repository by lazy { SessionAccountRepository() }
    private val bookRepository by lazy { BookRepository() }
    /**
     * Preference keys under which the last LIKE and FOLLOW notification times are stored and read
     * back in checkNotificationTypeInLocal.
     */
    val LAST_LIKE_NOTIFICATION = "last_like_notification"
    val LAST_FOLLOW_NOTIFICATION = "last_follow_notification"
    val secondsInMilli = 1000L
    /**
     * Added to dateTime before it is stored; nothing in this class assigns it, so it stays 0 and
     * the stored time equals dateTime.
     */
    var minutesInMilli = 0
        private set
    /**
     * Set by getInAppNotificationsData to the server record that matched the incoming notification
     * type.
     */
    lateinit var notification: Notification

    /**
     * Only defers to the base class; token values reach the server through the "token" data key
     * handled in onMessageReceived.
     */
    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Logs the whole message at error level on every receipt.
        Timber.e("FirebaseNotificationMessagingService...onMessageReceived..." + message)
        // Both prefs are read once per message: the social one gates the LIKE/FOLLOW/comment
        // branch, and the release one gates book and weblink pushes for users with an account
        // email.
        var isSocialEnabled = userAccountPrefsHelper.getInstance(this).getNotifications(AppConstants.SOCIAL_NOTIFICATIONS)
        var isPushNotificationEnabled = userAccountPrefsHelper.getInstance(this).getNotifications(AppConstants.RELEASE_NOTIFICATIONS)
        // Copied into a mutable map because every helper below takes MutableMap<String, String>.
        val notificationDataMap = message.data.toMutableMap()

          // The token is sent under the session subject only when that subject is non-empty; the
          // message then still goes through all the checks below.
          if (notificationDataMap.containsKey("token")) {
              if (SessionManagerHelper.getInstance().subject.isNotEmpty())
                  CoroutineScope(Dispatchers.IO).launch {
                      FirebaseTokenUtils.sendFcmToken(this@FirebaseMessageService, notificationDataMap["token"].toString(), SessionManagerHelper.getInstance().subject)
                  }
          }

        if(UserAccountPrefsHelper.getInstance(this).emailFromAccount.isNotEmpty()) {
            // Kotlin's equals on a nullable String returns false for null, so a message without
            // "type" matches no branch here and nothing crashes.
            if ( isPushNotificationEnabled && notificationDataMap["type"].equals("book")) {
                processNotificationCustomData(notificationDataMap, message)
            }
        }else {
            // Without an account email, book pushes are shown whatever the release pref says.
            if (notificationDataMap["type"].equals("book")) {
                processNotificationCustomData(notificationDataMap, message)
            }
        }

        if (isSocialEnabled) {
            // Only these four types take the social path; any other notification_type is ignored
            // here.
            if (notificationDataMap["notification_type"].equals("LIKE") ||notificationDataMap["notification_type"].equals("FOLLOW")
                || notificationDataMap["notification_type"].equals("COMMENT_LIKE")
                || notificationDataMap["notification_type"].equals("COMMENT_NEW")
            ) {
                // The same dateTime is passed down and later stored as the last-notification time
                // for the type.
                val dateTime = AppUtils.getLatestDateTime()
                if (checkNotificationTypeInLocal(dateTime, notificationDataMap)) {
                    // This unbraced if governs the whole chain below, so social notifications need
                    // an account email; LIKE is built from the payload alone, while FOLLOW and
                    // both comment types fetch the matching server record first.
                    if (userAccountPrefsHelper.getInstance(this).emailFromAccount.isNotEmpty())
                        if (notificationDataMap["notification_type"].equals("LIKE")) {
                            processNotificationLike(notificationDataMap, dateTime)
                        } else if(notificationDataMap["notification_type"].equals("FOLLOW")) {
                            getInAppNotificationsData(notificationDataMap, dateTime)
                        } else if(notificationDataMap["notification_type"].equals("COMMENT_LIKE") || notificationDataMap["notification_type"].equals("COMMENT_NEW")) {
                            getInAppNotificationsData(notificationDataMap, dateTime)
                        }
                }
            }
        }
        // Weblink pushes use the same gating as book pushes: release pref with an account email,
        // no pref check without one.
        if(UserAccountPrefsHelper.getInstance(this).emailFromAccount.isNotEmpty()) {
            if (isPushNotificationEnabled && notificationDataMap["type"].equals("weblink")) {
                processNotificationForWebLink(notificationDataMap, message)
            }
        } else{
            if (notificationDataMap["type"].equals("weblink")) {
                processNotificationForWebLink(notificationDataMap, message)
            }
        }

        // Deeplink pushes are posted regardless of prefs or account state.
        if (notificationDataMap["type"].equals("deeplink")) {
            processDeeplinkNotification(message)

        }
    }

    /**
     * Posts a notification that opens SplashScreenActivity with the payload "url" under the
     * "branch_data" extra; title and body come from the message's notification part.
     */
    fun processDeeplinkNotification(message: RemoteMessage) {
        val mIntent = Intent(this, SplashScreenActivity::class.java)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The random id doubles as the PendingIntent request code, so two deeplinks posted in a
        // row keep separate intents and extras instead of the second replacing the first.
        val NotificationId = Random.nextInt()
        mIntent.putExtra("branch_data", message.data["url"])
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // From Android 12 (API 31) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is used there; older versions use FLAG_ONE_SHOT, so the intent can be sent once.
        val pIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, NotificationId, mIntent, PendingIntent.FLAG_IMMUTABLE)
        } else PendingIntent.getActivity(this, NotificationId, mIntent, PendingIntent.FLAG_ONE_SHOT)
        val builder = NotificationCompat.Builder(this, "Oblatia")
        builder.setContentTitle(message.notification?.title)
        builder.setContentText(message.notification?.body)
        builder.setSmallIcon(R.drawable.oblatia_splash_icon)
        builder.setAutoCancel(true)
        builder.setContentIntent(pIntent)
        val mNotification = builder.build()
        // If the notification part or its body is null, toString() on the null result logs the
        // text "null".
        AnalyticsUtils.logNotificationSent(
            this@FirebaseMessageService,
            "push notification sent",
            userAccountPrefsHelper.getInstance(this@FirebaseMessageService).loginId,
            message.notification?.body.toString()
        )
        notificationManager.notify(NotificationId, mNotification)
    }

    // Every path currently allows the notification to be shown.
    fun checkNotificationTypeInLocal(dateTime: Long, notificationDataMap: MutableMap<String, String>): Boolean {
        // Reads the time that processNotificationLike stores under LAST_LIKE_NOTIFICATION for LIKE
        // messages.
        if (notificationDataMap["notification_type"].equals("LIKE")) {
           val  lastLatestDateTime = userAccountPrefsHelper.getInstance(this).getLastTimeMillis(LAST_LIKE_NOTIFICATION)
            if (lastLatestDateTime == -1L) {
                return true
            }
        }
        if (notificationDataMap["notification_type"].equals("FOLLOW")) {
            val  lastLatestDateTime = userAccountPrefsHelper.getInstance(this).getLastTimeMillis(LAST_FOLLOW_NOTIFICATION)
            if (lastLatestDateTime == -1L) {
                return true
            }
        }
        return true
    }

    /**
     * Looks up the server record for a FOLLOW or comment push, then hands it to the Notification
     * overload of processNotificationLike, which posts it; if the fetch fails or nothing matches,
     * no notification is shown.
     */
    fun getInAppNotificationsData(
        notificationDataMap: MutableMap<String, String>,
        dateTime: Long
    ) {
        // Runs on a new IO scope, so onMessageReceived returns before the fetch finishes and the
        // notification is posted from this background coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            // Only the list returned for the arguments 0 and 100 is searched for a match.
            val externalIncludeData = bookRepository.getNotifications(0, 100)
            when (externalIncludeData) {
                is IRNetworkResult.Success -> {
                    val responseModel: NotificationResponseModel
                    val response = externalIncludeData.response.body()
                    if (response is NotificationResponseModel) {
                        responseModel = response
                        if(responseModel.notifications.isNotEmpty()){
                            var matchedNotification: Notification? = null
                            // The first record whose notification_type equals the payload's wins;
                            // matching is by type only, so list order decides which record is
                            // shown.
                            for(notification in responseModel.notifications){
                                    if(notification.notification_type == notificationDataMap["notification_type"]) {
                                        this@FirebaseMessageService.notification = notification
                                        matchedNotification = notification
                                        break
                                    }
                            }
                            if(matchedNotification != null) {
                                processNotificationLike(matchedNotification, notificationDataMap, dateTime)
                            }

                        }
                    }
                }
                is IRNetworkResult.Failure, is IRNetworkResult.Requesting -> {
                }
            }
        }

    }

    /**
     * Builds and posts the notification for a server Notification record; called from
     * getInAppNotificationsData inside its IO coroutine, so it runs off the main thread.
     */
    fun processNotificationLike(
        notificationData: Notification,
        notificationDataMap: MutableMap<String, String>,
        dateTime: Long
    ) {
        // For LIKE with an account email, a like whose liked_by equals the current loginId is
        // dropped before anything is logged, stored or posted.
        if (notificationDataMap["notification_type"].equals("LIKE") && UserAccountPrefsHelper.getInstance(this).emailFromAccount.isNotEmpty()) {
                if(notificationData.meta.liked_by == UserAccountPrefsHelper.getInstance(this).loginId) {
                    return
                }
        }
        // The trigger flag is set from the main dispatcher in a separate coroutine, so it may land
        // after this method has already posted the notification.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                SessionManagerHelper.getInstance().notificationTriggerResponse.value = true
            }
        }
        AnalyticsUtils.logNotificationSent(
            this@FirebaseMessageService,
            "app notification sent",
            userAccountPrefsHelper.getInstance(this@FirebaseMessageService).loginId,
            notificationDataFormat(notificationData,notificationDataMap).toString()
        )
        // Any type other than LIKE, including COMMENT_LIKE and COMMENT_NEW, writes the FOLLOW key;
        // with minutesInMilli at 0, a dateTime of 5000 is stored as 5000.
        userAccountPrefsHelper.getInstance(this@FirebaseMessageService).updateLastTimeMillies(
            if (notificationDataMap["notification_type"].equals("LIKE")) LAST_LIKE_NOTIFICATION else LAST_FOLLOW_NOTIFICATION,
            dateTime + minutesInMilli
        )
        val intent: Intent
        // FOLLOW opens ThirdPartyProfileActivity, both comment types open CommentsActivity with
        // the card id, and anything else opens NotificationCardActivity; assigning flags replaces
        // any set earlier.
        if (notificationDataMap["notification_type"].equals("FOLLOW")) {
            intent = Intent(this@FirebaseMessageService, ThirdPartyProfileActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        } else if (notificationDataMap["notification_type"].equals("COMMENT_NEW") || notificationDataMap["notification_type"].equals("COMMENT_LIKE")){
            intent = Intent(this@FirebaseMessageService, CommentsActivity::class.java)
            intent.putExtra(
                "last_viewed_card_id",
                notificationData.meta.card_id.toString()
            )
            intent.putExtra(AppConstants.INTENT_EXTRA_IS_FROM_NOTIFICATION, true)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }else {
            intent = Intent(this@FirebaseMessageService, NotificationCardActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The whole record is passed as one extra, so Notification must stay Parcelable or
        // Serializable for this putExtra overload to apply.
        intent.putExtra(
            "NotificationData",
            notificationData
        )
        // The raw notification_type travels along so the target screen can tell the kinds apart.
        intent.putExtra(
            "NotificationType",
            notificationDataMap["notification_type"]
        )
        val mNotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val mNotificationId = Random.nextInt()
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Same random request code and version-dependent flag as in processDeeplinkNotification.
        val pIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, mNotificationId, intent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(this, mNotificationId, intent, PendingIntent.FLAG_ONE_SHOT)
        }
        val builder = NotificationCompat.Builder(
            this, "Oblatia"
        )
        builder.setContentTitle("Oblatia")
        // The body text is the sentence built by notificationDataFormat, e.g. "A started following
        // you" for FOLLOW.
        builder.setContentText(notificationDataFormat(notificationData, notificationDataMap))
        builder.setSmallIcon(R.drawable.oblatia_splash_icon)
        builder.setAutoCancel(true)
        builder.setContentIntent(pIntent)
        val mNotification = builder.build()
        mNotificationManager.notify(mNotificationId, mNotification)
    }

    /**
     * Handles LIKE from the payload alone, using its "firstName" and "card_id" values; it logs and
     * stores the timestamp before checking the type, and posts only for LIKE.
     */
    fun processNotificationLike(
        notificationDataMap: MutableMap<String, String>,
        dateTime: Long
    ) {
        if (notificationDataMap["notification_type"].equals("LIKE") && UserAccountPrefsHelper.getInstance(this).emailFromAccount.isNotEmpty()) {
        }
                CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                SessionManagerHelper.getInstance().notificationTriggerResponse.value = true
            }
        }
        // The logged text is the same sentence the notification shows, built only from
        // "firstName".
        AnalyticsUtils.logNotificationSent(
            this@FirebaseMessageService,
            "app notification sent",
            userAccountPrefsHelper.getInstance(this@FirebaseMessageService).loginId,
            notificationDataFormat(notificationDataMap["firstName"]).toString()
        )
        // For LIKE this writes LAST_LIKE_NOTIFICATION, read back by checkNotificationTypeInLocal.
        userAccountPrefsHelper.getInstance(this@FirebaseMessageService).updateLastTimeMillies(
            if (notificationDataMap["notification_type"].equals("LIKE")) LAST_LIKE_NOTIFICATION else LAST_FOLLOW_NOTIFICATION,
            dateTime + minutesInMilli
        )
        if (notificationDataMap["notification_type"].equals("LIKE")) {
            val intent =
                Intent(this@FirebaseMessageService, NotificationCardActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Unlike the other overload, only the card id string is passed, not a full
            // Notification record.
            intent.putExtra(
                "cardNotificationId",
                notificationDataMap["card_id"]
            )
            intent.putExtra(
                "NotificationType",
                notificationDataMap["notification_type"]
            )
            val mNotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Same random request code and version-dependent flag as the other posting methods.
            val mNotificationId = Random.nextInt()
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(this, mNotificationId, intent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getActivity(this, mNotificationId, intent, PendingIntent.FLAG_ONE_SHOT)
            }
            val builder = NotificationCompat.Builder(
                this, "Oblatia"
            )
            builder.setContentTitle("Oblatia")
            builder.setContentText(notificationDataFormat(notificationDataMap["firstName"]))
            builder.setSmallIcon(R.drawable.oblatia_splash_icon)
            builder.setAutoCancel(true)
            builder.setContentIntent(pIntent)
            val mNotification = builder.build()
            mNotificationManager.notify(mNotificationId, mNotification)
        }
    }

    /**
     * Builds the notification sentence from the record's names and the payload type: firstname "A"
     * with a null lastname gives "A " which trims to "A", so LIKE yields "A liked your card".
     */
    fun notificationDataFormat(notificationData: Notification,
                                       notificationDataMap: MutableMap<String, String>): CharSequence {
        var firstName= notificationData.meta.firstname ?: ""
        var lastName = notificationData.meta.lastname ?: ""

        val fullName: CharSequence = TextUtils.concat(
            firstName, " ", lastName
        )
        // Trimming removes the joining space when either name part is empty, so a missing first or
        // last name leaves no stray space.
        val commentMetaFullName: CharSequence = fullName.trim()

        // When both names are missing or blank the sender shows as "Oblatia User".
        val commentFullname = if (commentMetaFullName.isBlank()) {
            "Oblatia User"
        } else {
            commentMetaFullName
        }


        if (notificationDataMap["notification_type"].equals("LIKE")) {
            return TextUtils.concat(
                commentFullname,
                " ",
                "liked your card"
            )
        } else if (notificationDataMap["notification_type"].equals("FOLLOW")){
            return TextUtils.concat(
                commentFullname,
                " ",
                "started following you"
            )
        }else if (notificationDataMap["notification_type"].equals("COMMENT_LIKE")){
            return TextUtils.concat(
                commentFullname,
                " ",
                "liked your comment"
            )
        }else if (notificationDataMap["notification_type"].equals("COMMENT_NEW")){
            return TextUtils.concat(
                commentFullname,
                " ",
                "commented on your card"
            )
        }
        // A notification_type outside the four handled values gives empty text.
        return ""
    }

    /**
     * Builds the LIKE sentence from a first name only; a null or blank name gives "Oblatia User
     * liked your card".
     */
    fun notificationDataFormat(firstName: String?): CharSequence {
        val fullName: CharSequence = TextUtils.concat(
            firstName ?: ""
        )
        val fullNameTrim: CharSequence = fullName.trim()

        val firstNameFormat = if (fullNameTrim.isBlank()) {
            "Oblatia User"
        } else {
            fullNameTrim
        }

        if (firstNameFormat.isNotEmpty()) {
            return TextUtils.concat(
                firstNameFormat,
                " ",
                "liked your card"
            )
        }
        return ""
    }

    /**
     * Logs the push and posts a notification that opens the given activity class with
     * notificationBookData as the "intentExtraBookObj" extra; bookItem is used only to pick the
     * launch flags.
     */
    fun <T> processNotificationIntent(
        message: RemoteMessage,
        bookItem: BooksItem,
        to: Class<T>,
        notificationBookData: BooksItem
    ) {
        AnalyticsUtils.logNotificationSent(
            this@FirebaseMessageService,
            "push notification sent",
            userAccountPrefsHelper.getInstance(this@FirebaseMessageService).loginId,
            message.notification?.body.toString()
        )
        val mIntent = Intent(this, to)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val NotificationId = Random.nextInt()
        // The book id stored in the session under "Book" decides how the target activity is
        // brought up.
        val bookId = SessionManagerHelper.getInstance().shareIntentsMap["Book"]
        if (bookId.isNullOrEmpty()) {
            // With no stored book id, flags are replaced by REORDER_TO_FRONT alone, bringing an
            // existing instance forward.
            mIntent.flags =
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        } else {
            // Ids are compared ignoring case: stored "AB12" against objectId "ab12" counts as the
            // same book and clears the stack above it; any other book starts a new task.
            if (bookId.equals(bookItem.objectId, true)) {
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            } else
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        mIntent.putExtra("intentExtraBookObj", notificationBookData)
        val pIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, NotificationId, mIntent, PendingIntent.FLAG_IMMUTABLE)
        } else PendingIntent.getActivity(this, NotificationId, mIntent, PendingIntent.FLAG_ONE_SHOT)

        val builder = NotificationCompat.Builder(this, "Oblatia")
        builder.setContentTitle(message.notification?.title)
        builder.setContentText(message.notification?.body)
        builder.setSmallIcon(R.drawable.oblatia_splash_icon)
        builder.setAutoCancel(true)
        builder.setContentIntent(pIntent)
        val mNotification = builder.build()
        notificationManager.notify(NotificationId, mNotification)
    }

    /**
     * Fetches the book named by "book_id" on an IO coroutine and, on success, posts a notification
     * that opens BookOverViewActivity for it.
     */
    fun processNotificationCustomData(
        notificationDataMap: MutableMap<String, String>,
        message: RemoteMessage
    ) {
        // Returns early on a missing or empty id, so the non-null assertion below sees a value.
        if (notificationDataMap["book_id"].isNullOrEmpty()) return
        val bookId = notificationDataMap["book_id"]
        CoroutineScope(Dispatchers.IO).launch {
            when (val externalIncludeData = bookRepository.getBookData(this@FirebaseMessageService, bookId!!)) {
                is IRNetworkResult.Success -> {
                    val remoteBookObject = externalIncludeData.response.body()
                    if (remoteBookObject is BooksItem) {
                        val bookObject = remoteBookObject
                        // The fetched book is also stored in the session before the notification
                        // is posted.
                        SessionManagerHelper.getInstance().intentExtraBookObj = bookObject
                        processNotificationIntent(
                            message,
                            bookObject,
                            BookOverViewActivity::class.java,
                            bookObject
                        )
                    } else {
                        Timber.e("Error while requesting book from notification data")
                    }
                }
                is IRNetworkResult.Failure -> {
                    // Failures are only logged; no notification is posted for that book.
                    Timber.e("Error while requesting book from notification data ${externalIncludeData.errorMessage}")
                }
                is IRNetworkResult.Requesting -> {
                }
            }
        }
    }

    /**
     * Posts a notification that opens the payload "url" with whatever app handles ACTION_VIEW for
     * it.
     */
    fun processNotificationForWebLink(
        notificationData: MutableMap<String, String>,
        message: RemoteMessage
    ) {
        val intent = Intent(Intent.ACTION_VIEW)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notificationId = Random.nextInt()

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.setData(Uri.parse(notificationData["url"]))
        // Below Android 12 this path uses FLAG_UPDATE_CURRENT, unlike the FLAG_ONE_SHOT used by
        // the other posting methods.
        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE)
        } else PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(this, "Oblatia")
        builder.setContentTitle(message.notification?.title)
        builder.setContentText(message.notification?.body)
        builder.setSmallIcon(R.drawable.oblatia_splash_icon)
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)
        val notication = builder.build()
        // The analytics event is logged before the notification is posted.
        AnalyticsUtils.logNotificationSent(
            this@FirebaseMessageService,
            "push notification sent",
            userAccountPrefsHelper.getInstance(this@FirebaseMessageService).loginId,
            message.notification?.body.toString()
        )
        notificationManager.notify(notificationId, notication)
    }

    // Rebuilds a RemoteMessage from the intent extras so every message is handled by onMessageReceived.
    override fun handleIntent(intent: Intent) {
        // Any exception while copying extras falls back to the library's default handling of the
        // intent.
        try {
            if (intent.extras != null) {
                val builder = RemoteMessage.Builder("FirebaseMessageService")
                for (key in intent.extras!!.keySet()) {
                    // Every extra value is turned into a String, so a null value becomes the text
                    // "null" in the data map.
                    builder.addData(key, intent.extras!![key].toString())
                }
                // The rebuilt message carries the extras as data, so onMessageReceived reads the
                // same keys whether the app is in front or not.
                onMessageReceived(builder.build())
            } else {
                super.handleIntent(intent)
            }
        } catch (e: Exception) {
            super.handleIntent(intent)
        }
    }

}
