// Stand-in for ExoPlayer 2's ExoPlayer: a playlist player that plays its items one after another
// through the platform's android.media.MediaPlayer (which reads local files and http(s) streams),
// with the seek-back/forward increments the builder sets. Load and playback failures reach the
// listeners as onPlayerError.
package com.google.android.exoplayer2

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/**
 * Builds a MediaPlayerExoPlayer that keeps the playlist, index, wanted play state and start
 * position itself and makes a new platform player for each item it loads. The platform player's
 * prepared, completion and error callbacks move it to READY, to the next item (or ENDED), or to
 * IDLE with onPlayerError.
 */
interface ExoPlayer : Player {
    fun setMediaSources(mediaSources: List<MediaSource>)
    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean)

    class Builder(private val context: Context) {
        private var seekBackIncrementMs = 5_000L
        private var seekForwardIncrementMs = 15_000L

        fun setSeekBackIncrementMs(ms: Long): Builder = apply { seekBackIncrementMs = ms }

        fun setSeekForwardIncrementMs(ms: Long): Builder = apply { seekForwardIncrementMs = ms }

        fun build(): ExoPlayer = MediaPlayerExoPlayer(context.applicationContext ?: context, seekBackIncrementMs, seekForwardIncrementMs)
    }
}

internal class MediaPlayerExoPlayer(
    private val context: Context,
    private val seekBackIncrementMs: Long,
    private val seekForwardIncrementMs: Long
) : ExoPlayer {
    private val listeners = ArrayList<Player.Listener>()
    private var items: List<MediaSource> = emptyList()
    private var index = 0
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false
    private var startPositionMs = 0L
    private var attributes: AudioAttributes? = null
    private var repeatMode = Player.REPEAT_MODE_OFF
    private var state = Player.STATE_IDLE
    private var params = PlaybackParameters(1f)
    private var wantPlay = false

    override fun addListener(listener: Player.Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun setMediaSources(mediaSources: List<MediaSource>) {
        releaseMediaPlayer()
        items = ArrayList(mediaSources)
        index = 0
        startPositionMs = 0L
        listeners.toList().forEach { it.onTimelineChanged(Timeline(items.size), Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) }
        if (state != Player.STATE_IDLE) load()
    }

    /**
     * handleAudioFocus is ignored here: the attributes only go to each new platform player,
     * whereas ExoPlayer, when it is true, requests and gives up audio focus itself.
     */
    override fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) {
        attributes = audioAttributes
    }

    /**
     * The mode is stored but never read, so the player always ends after the last item, where
     * ExoPlayer loops the item or the playlist for REPEAT_MODE_ONE or REPEAT_MODE_ALL.
     */
    override fun setRepeatMode(repeatMode: Int) {
        this.repeatMode = repeatMode
    }

    override fun getCurrentMediaItem(): MediaItem? = items.getOrNull(index)?.mediaItem

    override val playbackState: Int
        get() = state

    override var playWhenReady: Boolean
        get() = wantPlay
        set(value) {
            if (wantPlay == value) return
            wantPlay = value
            val player = mediaPlayer
            if (player != null && prepared) {
                if (value) player.start() else if (player.isPlaying) player.pause()
            }
            notifyState()
        }

    override var playbackParameters: PlaybackParameters
        get() = params
        set(value) {
            params = value
            applyParams()
        }

    override val duration: Long
        get() = mediaPlayer?.takeIf { prepared }?.duration?.toLong()?.takeIf { it >= 0 } ?: C.TIME_UNSET

    override val currentPosition: Long
        get() = mediaPlayer?.takeIf { prepared }?.currentPosition?.toLong() ?: startPositionMs

    override val currentWindowIndex: Int
        get() = index

    override val previousMediaItemIndex: Int
        get() = if (index > 0) index - 1 else C.INDEX_UNSET

    override val nextMediaItemIndex: Int
        get() = if (index < items.size - 1) index + 1 else C.INDEX_UNSET

    override fun hasPreviousMediaItem(): Boolean = previousMediaItemIndex != C.INDEX_UNSET

    override fun hasNextMediaItem(): Boolean = nextMediaItemIndex != C.INDEX_UNSET

    override fun seekToPreviousMediaItem() {
        if (hasPreviousMediaItem()) seekTo(previousMediaItemIndex, 0)
    }

    override fun seekToNextMediaItem() {
        if (hasNextMediaItem()) seekTo(nextMediaItemIndex, 0)
    }

    override fun seekTo(positionMs: Long) = seekTo(index, positionMs)

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        if (mediaItemIndex < 0 || (items.isNotEmpty() && mediaItemIndex >= items.size)) {
            throw IllegalSeekPositionException(mediaItemIndex, positionMs)
        }
        val old = Player.PositionInfo(index, currentPosition)
        val position = positionMs.coerceAtLeast(0)
        if (mediaItemIndex == index && mediaPlayer != null && prepared) {
            mediaPlayer?.seekTo(position.toInt())
        } else {
            index = mediaItemIndex
            startPositionMs = position
            if (state != Player.STATE_IDLE) load()
        }
        val new = Player.PositionInfo(index, position)
        listeners.toList().forEach { it.onPositionDiscontinuity(old, new, Player.DISCONTINUITY_REASON_SEEK) }
    }

    override fun seekBack() = seekTo((currentPosition - seekBackIncrementMs).coerceAtLeast(0))

    override fun seekForward() {
        val target = currentPosition + seekForwardIncrementMs
        seekTo(if (duration != C.TIME_UNSET) target.coerceAtMost(duration) else target)
    }

    override fun play() {
        playWhenReady = true
    }

    override fun pause() {
        playWhenReady = false
    }

    override fun prepare() {
        if (state == Player.STATE_IDLE) load()
    }

    override fun stop() {
        startPositionMs = currentPosition
        releaseMediaPlayer()
        setState(Player.STATE_IDLE)
    }

    override fun release() {
        releaseMediaPlayer()
        state = Player.STATE_IDLE
        listeners.clear()
    }

    private fun load() {
        releaseMediaPlayer()
        val item = items.getOrNull(index)
        val uri = item?.mediaItem?.localConfiguration?.uri
        if (uri == null) {
            setState(Player.STATE_ENDED)
            return
        }
        setState(Player.STATE_BUFFERING)
        listeners.toList().forEach { it.onLoadingChanged(true) }
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            attributes?.let { player.setAudioAttributes(it.toPlatform()) }
            player.setOnPreparedListener { onPrepared(it) }
            player.setOnCompletionListener { onCompletion() }
            player.setOnErrorListener { _, what, extra ->
                fail(PlaybackException("MediaPlayer error $what/$extra", null, PlaybackException.ERROR_CODE_UNSPECIFIED))
                true
            }
            player.setDataSource(context, uri)
            player.prepareAsync()
        } catch (e: Exception) {
            fail(PlaybackException("Cannot load $uri", e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED))
        }
    }

    private fun onPrepared(player: MediaPlayer) {
        if (player !== mediaPlayer) return
        prepared = true
        if (startPositionMs > 0) player.seekTo(startPositionMs.toInt())
        applyParams()
        listeners.toList().forEach {
            it.onLoadingChanged(false)
            it.onTracksChanged(TrackGroupArray(1), TrackSelectionArray(1))
        }
        if (wantPlay) player.start()
        setState(Player.STATE_READY)
    }

    private fun onCompletion() {
        if (index < items.size - 1) {
            val old = Player.PositionInfo(index, currentPosition)
            index++
            startPositionMs = 0
            load()
            val new = Player.PositionInfo(index, 0)
            listeners.toList().forEach { it.onPositionDiscontinuity(old, new, Player.DISCONTINUITY_REASON_AUTO_TRANSITION) }
        } else {
            setState(Player.STATE_ENDED)
        }
    }

    private fun fail(error: PlaybackException) {
        releaseMediaPlayer()
        state = Player.STATE_IDLE
        listeners.toList().forEach { it.onPlayerError(error) }
        notifyState()
    }

    private fun applyParams() {
        val player = mediaPlayer ?: return
        if (!prepared) return
        try {
            val wasPlaying = player.isPlaying
            player.playbackParams = PlaybackParams().setSpeed(params.speed).setPitch(params.pitch)
            if (!wasPlaying && player.isPlaying) player.pause()
        } catch (e: Exception) {
            // The platform player refuses this speed; playback goes on at the old one.
        }
    }

    private fun releaseMediaPlayer() {
        mediaPlayer?.let {
            try {
                it.reset()
            } catch (e: Exception) {
            }
            it.release()
        }
        mediaPlayer = null
        prepared = false
    }

    private fun setState(newState: Int) {
        if (state == newState) return
        state = newState
        notifyState()
    }

    private fun notifyState() {
        listeners.toList().forEach { it.onPlayerStateChanged(wantPlay, state) }
    }
}
