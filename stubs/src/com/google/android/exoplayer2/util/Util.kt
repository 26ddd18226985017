// Stand-in for ExoPlayer 2's Util: the stream type of a URI (from its file extension or format hint)
// and the user agent string.
package com.google.android.exoplayer2.util

import android.content.Context
import android.net.Uri
import android.os.Build
import com.google.android.exoplayer2.C

object Util {
    @JvmField
    val SDK_INT: Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun inferContentType(uri: Uri): Int {
        val path = uri.path?.lowercase() ?: return C.TYPE_OTHER
        return when {
            path.endsWith(".mpd") -> C.TYPE_DASH
            path.endsWith(".m3u8") -> C.TYPE_HLS
            path.endsWith(".ism") || path.endsWith(".isml") || path.endsWith(".ism/manifest") || path.endsWith(".isml/manifest") -> C.TYPE_SS
            else -> C.TYPE_OTHER
        }
    }

    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "?"
        }
        return "$applicationName/$version (Linux;Android ${Build.VERSION.RELEASE})"
    }
}
