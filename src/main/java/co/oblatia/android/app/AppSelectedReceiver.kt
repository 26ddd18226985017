/*
 * Receives a broadcast carrying a chosen component and records that component's package name in
 * the shared session held by SessionManagerHelper, for other code to read later.
 */
package co.oblatia.android.app

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import co.oblatia.android.helper.SessionManagerHelper

class AppSelectedReceiver : BroadcastReceiver() {
    /*
     * Reads the chosen ComponentName from the broadcast extras and stores its package name
     * as the selected package.
     */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.extras != null) {
            val keySetIterator: Iterator<String> = intent.extras!!.keySet().iterator()
            while (keySetIterator.hasNext()) {
                val key = keySetIterator.next()
                // Every extra is cast to ComponentName; an extra of another type throws
                // ClassCastException, which is caught and logged so the loop goes on. If several
                // extras are components, the last one iterated wins.
                try {
                    val clickedComponent =
                        intent.extras!![key] as ComponentName?
                    val mPackageManager: PackageManager =
                        context.packageManager
                    if (clickedComponent != null) {
                        val appSelected = clickedComponent.packageName
                        SessionManagerHelper.getInstance().selectedPkgName = appSelected
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
