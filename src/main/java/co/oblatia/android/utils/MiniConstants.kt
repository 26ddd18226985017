package co.oblatia.android.utils

object MiniConstants {
    /**
     * Intent extra naming the screen that opened the next one.
     */
    const val FROM_SCREEN = "from_screen"
}
