// Stand-in for ExoPlayer 2's Timeline: the items of the playlist.
package com.google.android.exoplayer2

class Timeline internal constructor(val windowCount: Int) {
    val isEmpty: Boolean
        get() = windowCount == 0
}
