// Stand-in for ExoPlayer 2's PlayerNotificationManager: while a player is set it keeps a media
// notification on the channel the builder names, with the title, texts, icon and content intent from
// the app's MediaDescriptionAdapter and the actions the app turns on (play/pause, rewind, fast
// forward, previous, next), which act on the player through broadcasts. The NotificationListener
// hears each post and the cancel.
package com.google.android.exoplayer2.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

class PlayerNotificationManager private constructor(
    private val context: Context,
    private val notificationId: Int,
    private val channelId: String,
    private val adapter: MediaDescriptionAdapter,
    private val notificationListener: NotificationListener?
) {
    interface MediaDescriptionAdapter {
        fun getCurrentContentTitle(player: Player): CharSequence
        fun createCurrentContentIntent(player: Player): PendingIntent?
        fun getCurrentContentText(player: Player): CharSequence?
        fun getCurrentSubText(player: Player): CharSequence? = null
        fun getCurrentLargeIcon(player: Player, callback: BitmapCallback): Bitmap?
    }

    interface NotificationListener {
        fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {}
        fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {}
    }

    inner class BitmapCallback internal constructor() {
        fun onBitmap(bitmap: Bitmap) {
            mainHandler.post { largeIcon = bitmap; update() }
        }
    }

    class Builder(private val context: Context, private val notificationId: Int, private val channelId: String) {
        private var adapter: MediaDescriptionAdapter? = null
        private var listener: NotificationListener? = null
        private var channelNameResourceId = 0
        private var channelDescriptionResourceId = 0

        fun setMediaDescriptionAdapter(adapter: MediaDescriptionAdapter): Builder = apply { this.adapter = adapter }

        fun setNotificationListener(listener: NotificationListener): Builder = apply { this.listener = listener }

        fun setChannelNameResourceId(id: Int): Builder = apply { channelNameResourceId = id }

        fun setChannelDescriptionResourceId(id: Int): Builder = apply { channelDescriptionResourceId = id }

        fun build(): PlayerNotificationManager {
            if (channelNameResourceId != 0 && Build.VERSION.SDK_INT >= 26) {
                val channel = NotificationChannel(channelId, context.getString(channelNameResourceId), NotificationManager.IMPORTANCE_LOW)
                if (channelDescriptionResourceId != 0) channel.description = context.getString(channelDescriptionResourceId)
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            }
            return PlayerNotificationManager(context, notificationId, channelId, adapter ?: error("No MediaDescriptionAdapter"), listener)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var player: Player? = null
    private var largeIcon: Bitmap? = null
    private var token: MediaSessionCompat.Token? = null
    private var usePlayPause = true
    private var useRewind = true
    private var useFastForward = true
    private var usePrevious = true
    private var useNext = true
    private var useRewindInCompactView = false
    private var useFastForwardInCompactView = false
    private var usePreviousInCompactView = false
    private var useNextInCompactView = false
    private var visibility = NotificationCompat.VISIBILITY_PUBLIC
    private var priority = NotificationCompat.PRIORITY_LOW
    private var colorized = true
    /**
     * Defaults to a platform play icon, where ExoPlayer uses its own small notification icon.
     */
    private var smallIcon = android.R.drawable.ic_media_play
    private var posted = false
    private var receiverRegistered = false

    /**
     * Only state changes, position discontinuities and errors refresh the notification here, and
     * each refresh runs at once, whereas ExoPlayer also refreshes on timeline, repeat, shuffle and
     * other events and batches refreshes through a message on its main handler.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = update()
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            largeIcon = null
            update()
        }
        override fun onPlayerError(error: PlaybackException) = update()
    }

    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val p = player ?: return
            when (intent.action) {
                // Play only calls play() here, whereas ExoPlayer's play action also prepares an
                // idle player and seeks an ended one back to its default position first.
                ACTION_PLAY -> p.play()
                ACTION_PAUSE -> p.pause()
                ACTION_REWIND -> p.seekBack()
                ACTION_FAST_FORWARD -> p.seekForward()
                // Previous always moves to the previous item here, whereas ExoPlayer's previous
                // action restarts the current item once playback is more than a few seconds in.
                ACTION_PREVIOUS -> p.seekToPreviousMediaItem()
                ACTION_NEXT -> p.seekToNextMediaItem()
                ACTION_DISMISS -> setPlayer(null, true)
            }
        }
    }

    fun setPlayer(player: Player?) = setPlayer(player, false)

    /**
     * Accepts a call from any thread and a player on any looper, unlike ExoPlayer, which asserts
     * it runs on the main thread and that the player's application looper is the main looper.
     */
    private fun setPlayer(player: Player?, dismissedByUser: Boolean) {
        if (this.player === player) return
        this.player?.removeListener(playerListener)
        this.player = player
        if (player == null) {
            if (receiverRegistered) {
                context.unregisterReceiver(actionReceiver)
                receiverRegistered = false
            }
            if (posted) {
                NotificationManagerCompat.from(context).cancel(notificationId)
                posted = false
                notificationListener?.onNotificationCancelled(notificationId, dismissedByUser)
            }
            return
        }
        if (!receiverRegistered) {
            val filter = IntentFilter()
            listOf(ACTION_PLAY, ACTION_PAUSE, ACTION_REWIND, ACTION_FAST_FORWARD, ACTION_PREVIOUS, ACTION_NEXT, ACTION_DISMISS).forEach { filter.addAction(it) }
            if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else context.registerReceiver(actionReceiver, filter)
            receiverRegistered = true
        }
        player.addListener(playerListener)
        update()
    }

    fun setMediaSessionToken(token: MediaSessionCompat.Token) {
        this.token = token
        update()
    }

    fun setUsePlayPauseActions(use: Boolean) = set { usePlayPause = use }
    fun setUseRewindAction(use: Boolean) = set { useRewind = use }
    fun setUseRewindActionInCompactView(use: Boolean) = set { useRewindInCompactView = use }
    fun setUseFastForwardAction(use: Boolean) = set { useFastForward = use }
    fun setUseFastForwardActionInCompactView(use: Boolean) = set { useFastForwardInCompactView = use }
    fun setUsePreviousAction(use: Boolean) = set { usePrevious = use }
    fun setUsePreviousActionInCompactView(use: Boolean) = set { usePreviousInCompactView = use }
    fun setUseNextAction(use: Boolean) = set { useNext = use }
    fun setUseNextActionInCompactView(use: Boolean) = set { useNextInCompactView = use }
    fun setVisibility(visibility: Int) = set { this.visibility = visibility }
    fun setPriority(priority: Int) = set { this.priority = priority }
    fun setColorized(colorized: Boolean) = set { this.colorized = colorized }
    fun setSmallIcon(resId: Int) = set { smallIcon = resId }

    private fun set(change: () -> Unit) {
        change()
        update()
    }

    private fun update() {
        val p = player ?: return
        if (p.playbackState == Player.STATE_IDLE || p.getCurrentMediaItem() == null) {
            if (posted) {
                NotificationManagerCompat.from(context).cancel(notificationId)
                posted = false
                notificationListener?.onNotificationCancelled(notificationId, false)
            }
            return
        }
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(adapter.getCurrentContentTitle(p))
            .setContentText(adapter.getCurrentContentText(p))
            .setSubText(adapter.getCurrentSubText(p))
            .setContentIntent(adapter.createCurrentContentIntent(p))
            .setVisibility(visibility)
            .setPriority(priority)
            .setColorized(colorized)
            .setOnlyAlertOnce(true)
            .setDeleteIntent(broadcast(ACTION_DISMISS))
        val icon = largeIcon ?: adapter.getCurrentLargeIcon(p, BitmapCallback())
        if (icon != null) {
            largeIcon = icon
            builder.setLargeIcon(icon)
        }
        val compact = ArrayList<Int>()
        var count = 0
        fun action(use: Boolean, inCompact: Boolean, iconId: Int, title: String, action: String) {
            if (!use) return
            builder.addAction(iconId, title, broadcast(action))
            if (inCompact) compact.add(count)
            count++
        }
        val playing = p.playWhenReady && p.playbackState != Player.STATE_ENDED
        // Titles are fixed English strings and icons are platform drawables, where ExoPlayer takes
        // both from its own localized resources.
        action(usePrevious, usePreviousInCompactView, android.R.drawable.ic_media_previous, "Previous", ACTION_PREVIOUS)
        action(useRewind, useRewindInCompactView, android.R.drawable.ic_media_rew, "Rewind", ACTION_REWIND)
        if (playing) action(usePlayPause, true, android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE)
        else action(usePlayPause, true, android.R.drawable.ic_media_play, "Play", ACTION_PLAY)
        action(useFastForward, useFastForwardInCompactView, android.R.drawable.ic_media_ff, "Fast forward", ACTION_FAST_FORWARD)
        action(useNext, useNextInCompactView, android.R.drawable.ic_media_next, "Next", ACTION_NEXT)
        val style = androidx.media.app.NotificationCompat.MediaStyle()
            .setShowActionsInCompactView(*compact.take(3).toIntArray())
        token?.let { style.setMediaSession(it) }
        builder.setStyle(style)
        val ongoing = playing && (p.playbackState == Player.STATE_READY || p.playbackState == Player.STATE_BUFFERING)
        builder.setOngoing(ongoing)
        val notification = builder.build()
        NotificationManagerCompat.from(context).notify(notificationId, notification)
        posted = true
        notificationListener?.onNotificationPosted(notificationId, notification, ongoing)
    }

    private fun broadcast(action: String): PendingIntent {
        val intent = Intent(action).setPackage(context.packageName)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        return PendingIntent.getBroadcast(context, notificationId, intent, flags)
    }

    companion object {
        const val ACTION_PLAY = "com.google.android.exoplayer.play"
        const val ACTION_PAUSE = "com.google.android.exoplayer.pause"
        const val ACTION_PREVIOUS = "com.google.android.exoplayer.prev"
        const val ACTION_NEXT = "com.google.android.exoplayer.next"
        const val ACTION_FAST_FORWARD = "com.google.android.exoplayer.ffwd"
        const val ACTION_REWIND = "com.google.android.exoplayer.rewind"
        const val ACTION_DISMISS = "com.google.android.exoplayer.dismiss"
    }
}
