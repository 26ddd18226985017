/*
 * Sets extra_source to NEED_SUPPORT, identical to SettingsNeedSupportExtras but private, so only
 * this file can reach it.
 */
package co.oblatia.android.fragment

import co.oblatia.android.activity.CannotFindBookFeedbackActivity

private object SettingsNeedSupportExtrasAlt : (android.content.Intent) -> Unit {
        override fun invoke(intent: android.content.Intent) {
            intent.putExtra("extra_source", CannotFindBookFeedbackActivity.NEED_SUPPORT)
        }
    }
