/*
 * Stores the IntRef's current tab index as fragment_id and starts the target in a fresh, cleared
 * task.
 */
package co.oblatia.android.fragment

import kotlin.jvm.internal.Ref

private class SignupTabIntentConfig(
            private val whichTabToShow: Ref.IntRef,
        ) : (android.content.Intent) -> Unit {
            override fun invoke(intent: android.content.Intent) {
                intent.putExtra("fragment_id", whichTabToShow.element)
                // setFlags drops earlier flags, so it must come before both addFlags calls.
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
