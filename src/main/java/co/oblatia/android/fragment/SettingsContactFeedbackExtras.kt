/*
 * Adds a title extra and the ACCOUNT_LET_US_KNOW value under extra_source to an intent, usable as
 * an intent-configuring lambda.
 */
package co.oblatia.android.fragment

import co.oblatia.android.activity.CannotFindBookFeedbackActivity

internal object SettingsContactFeedbackExtras : (android.content.Intent) -> Unit {
            override fun invoke(intent: android.content.Intent) {
                intent.putExtra("title", "")
                intent.putExtra("extra_source", CannotFindBookFeedbackActivity.ACCOUNT_LET_US_KNOW)
            }
        }
