/*
 * Same configuration as SignupTabIntentConfig: fragment_id comes from the IntRef when invoked, so
 * the latest value is sent.
 */
package co.oblatia.android.fragment

import kotlin.jvm.internal.Ref

private class SignupTabIntentConfigAlt(
            private val whichTabToShow: Ref.IntRef,
        ) : (android.content.Intent) -> Unit {
            override fun invoke(intent: android.content.Intent) {
                intent.putExtra("fragment_id", whichTabToShow.element)
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                // CLEAR_TASK takes effect only alongside NEW_TASK, which setFlags has already set.
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
