// Stand-in for ExoPlayer 2's constants (com.google.android.exoplayer2.C) that the app uses.
package com.google.android.exoplayer2

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val INDEX_UNSET = -1
    const val USAGE_MEDIA = 1
    const val CONTENT_TYPE_SPEECH = 1
    const val CONTENT_TYPE_MUSIC = 2
    const val TYPE_DASH = 0
    const val TYPE_SS = 1
    const val TYPE_HLS = 2
    const val TYPE_RTSP = 3
    const val TYPE_OTHER = 4
}
