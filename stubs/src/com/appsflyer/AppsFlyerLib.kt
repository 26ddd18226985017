// Stand-in for the AppsFlyer attribution SDK: its servers can't be reached here, so start() gives
// the conversion listener a failure, in-app events are kept in memory, and the device's AppsFlyer id
// is made once per install ("<install time>-<random>", as the SDK forms it) and kept in preferences.
package com.appsflyer

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Random

class AppsFlyerLib private constructor() {
    private var devKey: String? = null
    private var conversionListener: AppsFlyerConversionListener? = null
    var isStarted = false
        private set
    val loggedEvents = ArrayList<Pair<String?, Map<String, Any>?>>()

    fun init(key: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        devKey = key
        conversionListener = listener
        return this
    }

    fun start(context: Context) {
        isStarted = true
        conversionListener?.let { listener ->
            Handler(Looper.getMainLooper()).post {
                listener.onConversionDataFail("attribution service not reachable (dev key ${devKey ?: "not set"})")
            }
        }
    }

    fun logEvent(context: Context, eventName: String?, eventValues: Map<String, Any>?) {
        loggedEvents.add(eventName to eventValues?.let { HashMap(it) })
    }

    fun getAppsFlyerUID(context: Context): String {
        val prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)
        prefs.getString("uid", null)?.let { return it }
        val uid = "${System.currentTimeMillis()}-${Math.abs(Random().nextLong())}"
        prefs.edit().putString("uid", uid).apply()
        return uid
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
