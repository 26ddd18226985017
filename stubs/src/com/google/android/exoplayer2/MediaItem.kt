// Stand-in for ExoPlayer 2's MediaItem: what to play (its URI) and the tag the app attaches.
package com.google.android.exoplayer2

import android.net.Uri

class MediaItem private constructor(val localConfiguration: LocalConfiguration?) {
    class LocalConfiguration internal constructor(val uri: Uri, val tag: Any?)

    class Builder {
        private var uri: Uri? = null
        private var tag: Any? = null

        fun setUri(uri: Uri?): Builder = apply { this.uri = uri }

        fun setUri(uri: String?): Builder = apply { this.uri = uri?.let { Uri.parse(it) } }

        fun setTag(tag: Any?): Builder = apply { this.tag = tag }

        fun build(): MediaItem = MediaItem(uri?.let { LocalConfiguration(it, tag) })
    }

    companion object {
        @JvmStatic
        fun fromUri(uri: Uri): MediaItem = Builder().setUri(uri).build()
    }
}
