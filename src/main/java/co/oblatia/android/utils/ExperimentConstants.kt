/*
 * Holds the experiment names used as keys in the cached experiments map, and the integer variants
 * those experiments can return.
 */
package co.oblatia.android.utils

class ExperimentConstants {
    companion object {
        // experiment names
        const val EXPERIMENT_NEW_NAGS_ANDROID = "Nags_new_android"
        /**
         * These names must match the names the server sends, since lookups go by exact key.
         */
        const val EXPERIMENT_LIST_ANDROID = "List_Android"

        // Cards standalone tab
        const val EXPERIMENT_CARDS_STANDALONE_ANDROID = "Cards_Standalone_Android"

        // Cards swipe up
        const val EXPERIMENT_CARDS_SWIPEUP_ANDROID = "Cards_Swipeup_Android"

        // Card creation
        const val EXPERIMENT_CARD_CREATION_ANDROID = "cardcreation_android"


        // experiment  variant int
        const val NAG_NEW_DESIGNS_VARIANT_0 = 0
        const val NAG_NEW_DESIGNS_VARIANT_1 = 1
        const val NAG_NEW_DESIGNS_VARIANT_2 = 2

        // list experiment variants
        const val LIST_EXPERIMENT_VARIANT_HIDE_0 = 0
        const val LIST_EXPERIMENT_VARIANT_SHOW_1 = 1


        /**
         * The cards standalone tab has three variants, 0 to 2. Card creation has two.
         */
        const val CARDS_STANDALONE_VARIANT_0 = 0
        const val CARDS_STANDALONE_VARIANT_1 = 1
        const val CARDS_STANDALONE_VARIANT_2 = 2

        const val CARD_CREATION_0 = 0
        const val CARD_CREATION_1 = 1

    }
}
