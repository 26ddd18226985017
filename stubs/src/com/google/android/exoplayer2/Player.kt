// Stand-in for ExoPlayer 2's Player interface: the playlist player the app drives, its states and
// its listener (the callbacks the app overrides; the others have empty defaults).
package com.google.android.exoplayer2

import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/**
 * Declares the player and listener the app drives, using ExoPlayer's own values for the state
 * constants. PositionInfo carries only the item index and position, without ExoPlayer's uid,
 * period and ad fields.
 */
interface Player {
    interface Listener {
        fun onLoadingChanged(isLoading: Boolean) {}
        fun onTimelineChanged(timeline: Timeline, reason: Int) {}
        fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onPositionDiscontinuity(oldPosition: PositionInfo, newPosition: PositionInfo, reason: Int) {}
    }

    class PositionInfo(val mediaItemIndex: Int, val positionMs: Long) {
        val windowIndex: Int
            get() = mediaItemIndex
    }

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun getCurrentMediaItem(): MediaItem?
    val playbackState: Int
    var playWhenReady: Boolean
    var playbackParameters: PlaybackParameters
    val duration: Long
    val currentPosition: Long
    val currentWindowIndex: Int
    val previousMediaItemIndex: Int
    val nextMediaItemIndex: Int
    fun hasPreviousMediaItem(): Boolean
    fun hasNextMediaItem(): Boolean
    fun seekToPreviousMediaItem()
    fun seekToNextMediaItem()
    fun seekTo(positionMs: Long)
    fun seekTo(mediaItemIndex: Int, positionMs: Long)
    fun seekBack()
    fun seekForward()
    fun play()
    fun pause()
    fun prepare()
    fun stop()
    fun release()
    fun setRepeatMode(repeatMode: Int)

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
        const val DISCONTINUITY_REASON_AUTO_TRANSITION = 0
        const val DISCONTINUITY_REASON_SEEK = 1
        const val TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0
    }
}
