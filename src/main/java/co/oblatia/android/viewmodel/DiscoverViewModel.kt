/*
 * Fetches one discover page by limit and offset on an IO coroutine and publishes the repository's
 * result through pageResponse on the main thread.
 */
package co.oblatia.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.DiscoverRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiscoverViewModel : ViewModel() {
    private val repository by lazy { DiscoverRepository() }
    var pageResponse: MutableLiveData<IRNetworkResult> = MutableLiveData<IRNetworkResult>()

    fun getDiscoverScreenPageData(limit: Int, offset: Int, silent: Boolean) {
        // A silent load skips Requesting, so observers keep the previous value until the new
        // result arrives.
        if (!silent) {
            pageResponse.value = IRNetworkResult.Requesting
        }
        // Each call launches its own coroutine, so with overlapping calls whichever finishes last
        // sets pageResponse.
        viewModelScope.launch(Dispatchers.IO) {
            val data = repository.getDiscoverPageData(limit, offset)
            withContext(Dispatchers.Main) {
                pageResponse.value = data
            }
        }
    }

}
