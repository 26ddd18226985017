// Stand-in for ExoPlayer 2's PlaybackException: why playback failed.
package com.google.android.exoplayer2

open class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_UNSPECIFIED = 1000
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
    }
}
