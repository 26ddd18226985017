/*
 * Exposes connectivity as LiveData<Boolean> that works only while observed. onActive reads the
 * current state at once and registers a broadcast receiver, whose callbacks post a new reading.
 * onInactive unregisters it, so each registration is paired with LiveData's active and inactive
 * transitions.
 */
package co.oblatia.android.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.lifecycle.LiveData

/**
 * The network state as LiveData: true while a connected network is active. Listens for
 * connectivity broadcasts only while observed.
 */
class IRConnectivityReceiver(private val context: Context) : LiveData<Boolean>() {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            postValue(isConnected())
        }
    }

    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    @Suppress("DEPRECATION")
    override fun onActive() {
        super.onActive()
        // This is set directly, so a new observer gets a value before the first broadcast arrives.
        value = isConnected()
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onInactive() {
        super.onInactive()
        context.unregisterReceiver(receiver)
    }
}
