/*
 * Wraps a click handler so that clicks arriving within defaultInterval milliseconds of the last
 * accepted click are dropped.
 */
package co.oblatia.android.helper

import android.os.SystemClock
import android.view.View

class SingleClickListener(private var defaultInterval: Int = 500, private val onSingleClick: (View) -> Unit) : View.OnClickListener {

    private var lastTimeClicked: Long = 0

    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - lastTimeClicked < defaultInterval) {
            return
        }
        // Only accepted clicks restart the timer.
        lastTimeClicked = SystemClock.elapsedRealtime()
        onSingleClick(v)
    }
}
