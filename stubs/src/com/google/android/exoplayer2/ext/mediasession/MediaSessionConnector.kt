// Stand-in for ExoPlayer 2's MediaSessionConnector: connects a MediaSessionCompat to the player, so
// the session's transport controls (play, pause, seek, skip, rewind, fast forward) act on the player
// and the session's playback state follows the player.
package com.google.android.exoplayer2.ext.mediasession

import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

/**
 * setPlayer moves one listener and one session callback between players and publishes at once, and
 * each state, discontinuity or error event publishes again. Unlike the library connector, skipping
 * to the next or previous item is offered and acted on with no QueueNavigator set.
 */
class MediaSessionConnector(val mediaSession: MediaSessionCompat) {
    private var player: Player? = null

    private val listener = object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) = publish()
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) = publish()
        override fun onPlayerError(error: PlaybackException) = publish()
    }

    private val callback = object : MediaSessionCompat.Callback() {
        override fun onPlay() { player?.play() }
        override fun onPause() { player?.pause() }
        override fun onStop() { player?.stop() }
        override fun onSeekTo(pos: Long) { player?.seekTo(pos) }
        override fun onSkipToNext() { player?.seekToNextMediaItem() }
        override fun onSkipToPrevious() { player?.seekToPreviousMediaItem() }
        override fun onRewind() { player?.seekBack() }
        override fun onFastForward() { player?.seekForward() }
    }

    fun setPlayer(player: Player?) {
        this.player?.removeListener(listener)
        this.player = player
        if (player == null) {
            mediaSession.setCallback(null)
            return
        }
        player.addListener(listener)
        mediaSession.setCallback(callback)
        publish()
    }

    private fun publish() {
        val p = player ?: return
        val state = when (p.playbackState) {
            Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            Player.STATE_READY -> if (p.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_NONE
        }
        val actions = PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_REWIND or PlaybackStateCompat.ACTION_FAST_FORWARD or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_STOP
        val speed = if (state == PlaybackStateCompat.STATE_PLAYING) p.playbackParameters.speed else 0f
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, p.currentPosition, speed, SystemClock.elapsedRealtime())
                .build()
        )
    }
}
