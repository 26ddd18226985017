package co.oblatia.android.utils

// Listener notified when the day or night mode is applied
interface OnDayNightStateChanged {
    companion object {
        const val DAY = 1
        const val NIGHT = 2
    }

    /**
     * mode is DAY (1) or NIGHT (2).
     */
    fun onDayNightApplied(mode: Int)
}
