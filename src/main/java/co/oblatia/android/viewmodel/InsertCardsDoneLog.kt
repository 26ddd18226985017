/*
 * Logs a fixed marker line at error level through Timber when invoked.
 */
package co.oblatia.android.viewmodel

import timber.log.Timber

internal class InsertCardsDoneLog {

    operator fun invoke() {
        Timber.e("----Data Insertion Done--")
    }
}
