// Stand-in for ExoPlayer 2's data source factories: they carry the context and user agent the app
// gives; the platform's media player fetches the data.
package com.google.android.exoplayer2.upstream

import android.content.Context

interface DataSource {
    interface Factory
}

class DefaultDataSourceFactory(val context: Context, val userAgent: String?) : DataSource.Factory
