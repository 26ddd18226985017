// Stand-in for ExoPlayer 2's media sources: each wraps the MediaItem it plays. The stream types (DASH,
// SmoothStreaming, HLS, progressive) are all played through the platform's media player, which reads
// the URI itself.
package com.google.android.exoplayer2.source

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSource

interface MediaSource {
    val mediaItem: MediaItem

    interface Factory {
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}

abstract class BaseMediaSource(override val mediaItem: MediaItem) : MediaSource

class ProgressiveMediaSource private constructor(mediaItem: MediaItem) : BaseMediaSource(mediaItem) {
    class Factory(val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun createMediaSource(mediaItem: MediaItem): ProgressiveMediaSource = ProgressiveMediaSource(mediaItem)
    }
}
