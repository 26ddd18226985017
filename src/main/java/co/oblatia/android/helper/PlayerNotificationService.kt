/*
 * Connects the shared ExoPlayer from AudioPlayerHelper to a media session and a foreground media
 * notification, and reacts to the playback states that AudioPlayerHelper publishes through
 * playingState. onCreate takes the player, builds the session, notification manager and broadcast
 * receiver in addNotificationToPlayer, and then starts observing. The observer keeps
 * SessionManagerHelper.audioPlayingLiveData in step and tracks lastWindowIndex so it can report
 * progress and, through AppServerCallUtils on the IO scope, look for the next book. The
 * notification listener moves the service into and out of the foreground, and a cancelled
 * notification stops the service. onDestroy detaches the player, unregisters the receiver,
 * releases the session and cancels the coroutine job.
 */
package co.oblatia.android.helper

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer

import co.oblatia.android.R
import co.oblatia.android.activity.BookPagesActivity
import co.oblatia.android.app.NotificationBroadCastReceiver
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppServerCallUtils

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.Util

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PlayerNotificationService : LifecycleService() {

    /**
     * Fixed id that PlayerNotificationManager uses for every notification it posts or cancels.
     */
    private val notificationId = 1234
    private var playerNotificationManager: PlayerNotificationManager? = null
    private var exoPlayer: ExoPlayer? = null
    val context: PlayerNotificationService = this

    lateinit var mediaSession: MediaSessionCompat
    private lateinit var sessionConnector: MediaSessionConnector
    private lateinit var receiver: NotificationBroadCastReceiver
    /**
     * Becomes true on the first posted notification; later non-ongoing posts then only leave the
     * foreground instead of starting it again.
     */
    private var startedInForeground = false

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others; onDestroy
     * cancels it, which ends work launched on scope.
     */
    private val job: CompletableJob = SupervisorJob()
    val scope = CoroutineScope(Dispatchers.IO + job)

    /**
     * Cached cover for the large icon; clearing it makes getCurrentLargeIcon download the cover
     * again.
     */
    var bookCoverImageBitmap: Bitmap? = null
    /**
     * -1 means no track has been recorded as playing since the last reset.
     */
    private var lastWindowIndex: Int = -1

    lateinit var audioPlayerHelper : AudioPlayerHelper

    /**
     * Order matters: exoPlayer must be set before addNotificationToPlayer wires it up, and
     * observing comes last so the notification manager exists when the first state arrives.
     * Observing with this lifecycle stops delivery when the service is destroyed.
     */
    override fun onCreate() {
        super.onCreate()
        audioPlayerHelper = AudioPlayerHelper.getInstance(context)
        exoPlayer = audioPlayerHelper.getExoPlayer()
        addNotificationToPlayer()
        audioPlayerHelper.playingState.observe(this,playingStateObserver)
    }

    private val playingStateObserver = Observer<Int> {
        when (it) {
            Player.STATE_ENDED -> {
                // Play-all mode: when a book ends, the code moves on to the next book instead of
                // rewinding.
                if(audioPlayerHelper.isFromListPlayAll) {
                    bookCoverImageBitmap = null
                    val isSubscribedUser = IRBillingManager.getInstance(context).isSubscribedUser
                    // Non-subscribers get a toast, and the player is released, so no next book is
                    // loaded.
                    if (!isSubscribedUser) {
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.subscription_expired_toast),
                            Toast.LENGTH_SHORT
                        ).show()
                        audioPlayerHelper.releaseExoplayer()
                        return@Observer
                    }
                    // A second ENDED before any READY-while-playing finds -1 here and is ignored,
                    // so progress and the next-book lookup run once per finished book.
                    if (lastWindowIndex == -1) {
                        return@Observer
                    }
                    lastWindowIndex = -1
                    audioPlayerHelper.updateListenProgressToServer()
                    // The extra true argument is passed only from this end-of-book path; the
                    // track-change path below omits it.
                    scope.launch {
                        AppServerCallUtils.checkForNextBookIfFromPlayAll(context, audioPlayerHelper, true, scope)
                    }
                }
                else{
                    // Outside play-all mode the book is paused, its progress is sent, and it is
                    // rewound to the start of the first item, so pressing play restarts it.
                    lastWindowIndex = -1
                    audioPlayerHelper.setPlayWhenReady(false)
                    audioPlayerHelper.updateListenProgressToServer()
                    audioPlayerHelper.getExoPlayer()?.seekTo(0,0)
                    // Only a LiveData that already holds a value is updated; a null value stays
                    // null, and the else branch below uses that to detach the player.
                    if (SessionManagerHelper.getInstance().audioPlayingLiveData.value != null){
                        SessionManagerHelper.getInstance().audioPlayingLiveData.value = SessionManagerHelper.GlobalAudioPlayer.CLOSED
                    }
                }


            }
            Player.STATE_READY -> {
                // The window is recorded only while audio actually plays, so a paused READY does
                // not count as a started track.
                val currentWindowIndex = audioPlayerHelper.getCurrentWindowIndex()
                if (audioPlayerHelper.isPlaying && (currentWindowIndex != lastWindowIndex)) {
                    lastWindowIndex = currentWindowIndex
                }
                if (SessionManagerHelper.getInstance().audioPlayingLiveData.value != null){
                    SessionManagerHelper.getInstance().audioPlayingLiveData.value = SessionManagerHelper.GlobalAudioPlayer.READY
                }

            }
            Player.STATE_BUFFERING -> {
                if (SessionManagerHelper.getInstance().audioPlayingLiveData.value != null){
                    SessionManagerHelper.getInstance().audioPlayingLiveData.value = SessionManagerHelper.GlobalAudioPlayer.BUFFERING
                }
            }

            -2 -> {
                // Playing on a new window: the previous track's progress is sent, then the
                // next-book check runs. For example, last=2 and current=3 calls
                // updateTrackProgress(2), launches the check and stores 3. With last=-1 no
                // progress is sent.
                val currentWindowIndex = audioPlayerHelper.getCurrentWindowIndex()
                if (  audioPlayerHelper.isPlaying && currentWindowIndex != lastWindowIndex) {
                    if(lastWindowIndex != -1){
                        audioPlayerHelper.updateTrackProgress(lastWindowIndex)
                    }
                    scope.launch {
                        AppServerCallUtils.checkForNextBookIfFromPlayAll(context, audioPlayerHelper)
                    }
                    lastWindowIndex = currentWindowIndex
                }
            }
            -1 -> {
                // Shows a generic error toast and releases the player.
                Toast.makeText(context,context.resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
                audioPlayerHelper.releaseExoplayer()
            }
            else -> {
                // For any other state, if no global player state is set, the player is removed
                // from the notification manager, which takes the notification down.
                if (SessionManagerHelper.getInstance().audioPlayingLiveData.value == null) {
                    playerNotificationManager?.setPlayer(null)
                }
            }
        }
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        // Rebinding takes the service out of the foreground and removes its notification.
        stopForeground(true)
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A new start clears the cached cover so the next large-icon request fetches the current
        // book's cover; START_NOT_STICKY keeps the system from recreating the service after it is
        // killed.
        bookCoverImageBitmap = null
        return START_NOT_STICKY
    }

    private fun addNotificationToPlayer() {
        audioPlayerHelper = AudioPlayerHelper.getInstance(context)
        bookCoverImageBitmap = null
        val coverUrl = audioPlayerHelper.currentAudioBookItem?.coverUrl
        // Prefetches the cover on the IO scope. The result only fills the cache and is not pushed
        // to the notification, so getCurrentLargeIcon may start its own download before this one
        // finishes.
        if(coverUrl.isNullOrEmpty().not()){
            scope.launch {
                bookCoverImageBitmap = ImageLoadingHelper.downloadAndGetBitmap(
                    context.applicationContext, audioPlayerHelper.currentAudioBookItem?.coverUrl,
                    R.mipmap.oblatia_launch_icon
                )
            }
        }
        val attributes: AudioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MUSIC).build()
        // Passing true lets ExoPlayer request and give up audio focus itself.
        exoPlayer?.setAudioAttributes(attributes, true)
        mediaSession = MediaSessionCompat(context, "INSTA_MEDIA_SESSION")
        mediaSession.isActive = true
        val metadata : MediaMetadata = MediaMetadata.Builder().putLong(MediaMetadata.METADATA_KEY_DURATION, -1L).build()
        val metadataCompat : MediaMetadataCompat = MediaMetadataCompat.fromMediaMetadata(metadata)
        mediaSession.setMetadata(metadataCompat)

        val mediaController = MediaControllerCompat(context,mediaSession.sessionToken)
        sessionConnector = MediaSessionConnector(mediaSession)

        // The listener ties the service's foreground state to the notification: posting promotes
        // it, and cancelling stops it.
        playerNotificationManager = PlayerNotificationManager.Builder(context, notificationId, AppConstants.NOTIFICATION_CHANNEL_ID)
            .setMediaDescriptionAdapter(mediaDescriptionAdapter)
            .setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                override fun onNotificationPosted(
                    notificationId: Int,
                    notification: Notification,
                    ongoing: Boolean
                ) {
                    audioPlayerHelper.isShowingNotification = true
                    // A non-ongoing notification, posted once playback pauses, lets the service
                    // leave the foreground but keeps the notification shown.
                    if (!ongoing && startedInForeground) {
                        stopForeground(false)
                    } else {
                        startedInForeground = true
                        try{
                            // Any exception thrown by startForeground is swallowed, so the
                            // notification is still shown while the service stays in the
                            // background.
                            startForeground(notificationId,notification)
                        }
                        catch (exception : Exception){}

                    }
                }

               override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                    // Progress is sent before the global state becomes CLOSED and the service
                    // stops itself.
                    audioPlayerHelper.updateListenProgressToServer()
                    SessionManagerHelper.getInstance().audioPlayingLiveData.value = SessionManagerHelper.GlobalAudioPlayer.CLOSED
                    audioPlayerHelper.isShowingNotification = false
                    stopSelf()
                }
            })
            .setChannelNameResourceId(co.oblatia.android.R.string.notification_channel)
            .setChannelDescriptionResourceId(co.oblatia.android.R.string.notification_channel_description)
            .build()
        // The receiver listens for the rewind action with the default category; onDestroy
        // unregisters it.
        receiver = NotificationBroadCastReceiver()
        val filter = IntentFilter()
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        filter.addAction("com.google.android.exoplayer.rewind")
        context.registerReceiver(receiver,filter)
        // The session token lets the system media controls link the notification to mediaSession.
        playerNotificationManager?.setMediaSessionToken(mediaSession.sessionToken)
        playerNotificationManager?.setUsePlayPauseActions(true)
        playerNotificationManager?.setUseRewindAction(true)
        playerNotificationManager?.setUseRewindActionInCompactView(true)
        playerNotificationManager?.setUseFastForwardActionInCompactView(true)
        playerNotificationManager?.setUseFastForwardAction(true)
        playerNotificationManager?.setUseFastForwardActionInCompactView(true)
        playerNotificationManager?.setUseNextActionInCompactView(true)
        playerNotificationManager?.setUsePreviousActionInCompactView(true)
        playerNotificationManager?.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        playerNotificationManager?.setPriority(Notification.PRIORITY_HIGH)
        playerNotificationManager?.setColorized(true)

        // API 21 and later use the separate notification icon; older versions use the launcher
        // icon.
        if (Build.VERSION.SDK_INT >= 21) {
            playerNotificationManager?.setSmallIcon(R.drawable.notification_icon)
        }
        else{
            playerNotificationManager?.setSmallIcon(R.mipmap.oblatia_launch_icon)
        }
        // The player is attached only after everything is configured, so the first notification
        // already carries these settings.
        sessionConnector.setPlayer(exoPlayer)
        playerNotificationManager?.setPlayer(exoPlayer)

    }

    private val mediaDescriptionAdapter : PlayerNotificationManager.MediaDescriptionAdapter = object : PlayerNotificationManager.MediaDescriptionAdapter{
        override fun getCurrentSubText(player: Player): CharSequence {
            // The subtitle names the item at the player's current window index in the book's audio
            // list.
            return "Audio Book: ${audioPlayerHelper.currentAudioBookItem?.audio?.get(audioPlayerHelper.getCurrentWindowIndex())?.title}"
        }

        override fun getCurrentContentTitle(player: Player): CharSequence {
            // If no book is loaded, the string template renders the text null.
            return "${audioPlayerHelper.currentAudioBookItem?.title}"
        }

        // Tapping the notification opens BookPagesActivity in a fresh task and, before that,
        // copies the current book into anotherAudioBookItem.
        override fun createCurrentContentIntent(player: Player): PendingIntent? {
                if(audioPlayerHelper.currentAudioBookItem != null) {
                    val intent = Intent(context, BookPagesActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK;
                    intent.putExtra("fragment_id", 1)
                    audioPlayerHelper.anotherAudioBookItem = audioPlayerHelper.currentAudioBookItem
                    intent.putExtra(AppConstants.INTENT_EXTRA_IS_FROM_NOTIFICATION,true)
                    // Android 12 and later require an explicit mutability flag on PendingIntents.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
                    } else {
                        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    }
                }
            return null
        }

        override fun getCurrentContentText(player: Player): CharSequence {
            return "${audioPlayerHelper.currentAudioBookItem?.authorName}"

        }

        // Returns the cached cover at once if there is one. Otherwise it returns null and, if a
        // URL exists, downloads the cover and delivers it through the callback. This download runs
        // on its own scope, which job.cancel does not reach.
        override fun getCurrentLargeIcon(
            player: Player,
            callback: PlayerNotificationManager.BitmapCallback
        ): Bitmap? {
            if (bookCoverImageBitmap == null) {
                val coverUrl = audioPlayerHelper.currentAudioBookItem?.coverUrl
                if(coverUrl.isNullOrEmpty().not() ) {
                    // The cover is delivered to the notification once it has been downloaded
                    CoroutineScope(Dispatchers.IO).launch {
                        bookCoverImageBitmap = ImageLoadingHelper.downloadAndGetBitmap(
                            context.applicationContext,
                            audioPlayerHelper.currentAudioBookItem?.coverUrl,
                            R.mipmap.oblatia_launch_icon
                        )
                        bookCoverImageBitmap?.let { it1 -> callback.onBitmap(it1) }
                    }
                }
            }
            else{
                bookCoverImageBitmap?.let { callback.onBitmap(it)}

            }
            return bookCoverImageBitmap
        }

    }

    /**
     * super.onBind is called for the lifecycle events; returning null means clients cannot bind to
     * this service.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)

        return null
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Low memory and removal of the task both go through the same shutdown path.
        stopService()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopService()
    }
    /**
     * On API 26 and later the service only leaves the foreground and keeps its notification; below
     * that it stops itself. The media session is released in both cases.
     */
    private fun stopService(){

        if (Util.SDK_INT >= 26) {
            stopForeground(false)
        } else {
            stopSelf()
        }
        mediaSession.release()

    }

    override fun onDestroy() {
        super.onDestroy()
        // The player outlives the service, so the connector and the notification manager leave it.
        sessionConnector.setPlayer(null)
        playerNotificationManager?.setPlayer(null)
        // Pairs with the registerReceiver call in addNotificationToPlayer.
        unregisterReceiver(receiver)
        stopService()
        job.cancel()
    }
}
