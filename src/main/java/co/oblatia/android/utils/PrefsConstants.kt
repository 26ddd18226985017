package co.oblatia.android.utils

/**
 * Constants which are needed to use as the keys in shared preferences
 */
class PrefsConstants {
    companion object{
        /**
         * Renaming this key makes installs already using the app lose the stored flag.
         */
        const val TUTORIAL_COMPLETED="tutorial_screen"
    }
}
