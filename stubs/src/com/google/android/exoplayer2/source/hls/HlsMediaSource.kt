// Stand-in for ExoPlayer 2's HlsMediaSource: a media source for that stream type, played through the platform's
// media player (see MediaSource.kt).
package com.google.android.exoplayer2.source.hls

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource

class HlsMediaSource private constructor(mediaItem: MediaItem) : BaseMediaSource(mediaItem) {
    class Factory(val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun createMediaSource(mediaItem: MediaItem): HlsMediaSource = HlsMediaSource(mediaItem)
    }
}
