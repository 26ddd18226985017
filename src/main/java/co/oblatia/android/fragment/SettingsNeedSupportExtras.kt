/*
 * Tags an intent's extra_source with NEED_SUPPORT; internal, so other files in the module can pass
 * it.
 */
package co.oblatia.android.fragment

import co.oblatia.android.activity.CannotFindBookFeedbackActivity

internal object SettingsNeedSupportExtras : (android.content.Intent) -> Unit {
            override fun invoke(intent: android.content.Intent) {
                intent.putExtra("extra_source", CannotFindBookFeedbackActivity.NEED_SUPPORT)
            }
        }
