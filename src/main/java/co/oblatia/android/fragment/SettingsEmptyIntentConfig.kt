/*
 * Intent configurator that changes nothing, for launches needing no extras or flags.
 */
package co.oblatia.android.fragment

private object SettingsEmptyIntentConfig : (android.content.Intent) -> Unit {
        override fun invoke(intent: android.content.Intent) = Unit
    }
