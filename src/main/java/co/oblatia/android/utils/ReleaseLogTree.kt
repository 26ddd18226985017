/*
 * A Timber tree that drops verbose and debug logs and reports every other log call to Firebase
 * Crashlytics as a non-fatal exception, tagged with the priority, tag and message as custom keys.
 */
package co.oblatia.android.utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class ReleaseLogTree constructor() : Timber.Tree() {

    //keys
    private val CRASHLYTICS_KEY_PRIORITY: String = "priority"
    private val CRASHLYTICS_KEY_TAG: String = "tag"
    private val CRASHLYTICS_KEY_MESSAGE: String = "message"


    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return;
        }
        else {
            //Send a non-fatal exception
            var t = t
            // Calls without a throwable get one built from the message, so recordException always
            // has something to record.
            if (t == null) {
                t = Exception(message)
            }

            //Set custom keys
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_PRIORITY, priority)
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_TAG, tag ?: "")
            FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_MESSAGE, message)

            //Record exception
            FirebaseCrashlytics.getInstance().recordException(t)
        }
    }
}
