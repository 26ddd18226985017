// Stand-in for ExoPlayer 2's AudioAttributes: usage and content type, handed on to the platform's.
package com.google.android.exoplayer2.audio

import com.google.android.exoplayer2.C

class AudioAttributes private constructor(val usage: Int, val contentType: Int) {
    fun toPlatform(): android.media.AudioAttributes =
        android.media.AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build()

    class Builder {
        private var usage = C.USAGE_MEDIA
        private var contentType = 0

        fun setUsage(usage: Int): Builder = apply { this.usage = usage }

        fun setContentType(contentType: Int): Builder = apply { this.contentType = contentType }

        fun build(): AudioAttributes = AudioAttributes(usage, contentType)
    }
}
