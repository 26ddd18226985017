// Stand-in for ExoPlayer 2's IllegalSeekPositionException: a seek to an item the playlist lacks.
package com.google.android.exoplayer2

class IllegalSeekPositionException(val windowIndex: Int, val positionMs: Long) :
    IllegalStateException("Illegal seek position: item $windowIndex, $positionMs ms")
