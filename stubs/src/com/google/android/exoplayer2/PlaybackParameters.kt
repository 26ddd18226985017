// Stand-in for ExoPlayer 2's PlaybackParameters: playback speed and pitch.
package com.google.android.exoplayer2

class PlaybackParameters @JvmOverloads constructor(val speed: Float, val pitch: Float = 1f)
