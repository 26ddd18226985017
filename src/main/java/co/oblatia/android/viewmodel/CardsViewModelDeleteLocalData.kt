package co.oblatia.android.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**logs once the local data has been deleted*/

fun CardsViewModel.deleteLocalData() =
    GlobalScope.launch {
        withContext(Dispatchers.Main) {
            // Only logs, at error level; this function removes no data itself.
            Timber.e("----Data Deleted---")
        }
    }
