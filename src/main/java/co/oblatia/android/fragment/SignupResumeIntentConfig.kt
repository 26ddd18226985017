/*
 * No-op intent configurator that leaves the intent's extras and flags untouched.
 */
package co.oblatia.android.fragment

private object SignupResumeIntentConfig : (android.content.Intent) -> Unit {
        override fun invoke(intent: android.content.Intent) = Unit
    }
