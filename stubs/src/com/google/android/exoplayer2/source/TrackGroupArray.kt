// Stand-in for ExoPlayer 2's TrackGroupArray: the tracks of the current item (one audio track when
// it is loaded, none otherwise).
package com.google.android.exoplayer2.source

class TrackGroupArray(val length: Int) {
    companion object {
        @JvmField
        val EMPTY = TrackGroupArray(0)
    }
}
