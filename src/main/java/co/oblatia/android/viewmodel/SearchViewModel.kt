/*
 * Runs the screen's search-related requests and hands each outcome to observers through its own
 * LiveData of IRNetworkResult. Every request method does the same two steps: it posts Requesting
 * on the main thread, then calls SearchRepository on the IO dispatcher and posts that result back
 * on the main thread. Both coroutines belong to viewModelScope, so they are cancelled when the
 * ViewModel is cleared.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.SearchRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    var searchResponse =
        MutableLiveData<IRNetworkResult>()
    var trendingTitlesResponse =
        MutableLiveData<IRNetworkResult>()

    var recentlyReadTitlesResponse =
        MutableLiveData<IRNetworkResult>()

    var profileSearchResponse =
        MutableLiveData<IRNetworkResult>()

    var bookSearchResponse =
        MutableLiveData<IRNetworkResult>()

    /**
     * Built on the first request and then shared by every method below.
     */
    private val repository by lazy { SearchRepository()}

    fun performSearch(searchString: String, source:String = "") {
        // getTrimmedLength ignores leading and trailing whitespace, so "   " gives 0 and returns
        // without touching searchResponse or calling the repository.
        if (TextUtils.getTrimmedLength(searchString) <= 0) {
            return
        }
        // setValue must run on the main thread. This launch queues Requesting on Main before the
        // IO launch starts, so observers normally see it before the result.
        viewModelScope.launch(Dispatchers.Main){
            searchResponse.setValue(IRNetworkResult.Requesting)
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getSearchResults(searchString,source)
            // The repository call runs on an IO thread, so the result has to be switched back to
            // Main before setValue.
            withContext(Dispatchers.Main) {
                searchResponse.setValue(result)
            }
        }
    }

    /**
     * Unlike performSearch, this has no blank check, so an empty string still posts Requesting and
     * calls the repository.
     */
    fun profileSearch(searchString: String) {
        viewModelScope.launch(Dispatchers.Main){
            profileSearchResponse.setValue(IRNetworkResult.Requesting)
        }

        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.profileSearch(searchString)
            withContext(Dispatchers.Main) {
                profileSearchResponse.setValue(result)
            }
        }
    }

    /**
     * limit and offset go to the repository unchanged for paging.
     */
    fun getTrendingTitles(limit: Int, offset: Int, source:String) {
        viewModelScope.launch(Dispatchers.Main){
            trendingTitlesResponse.setValue(IRNetworkResult.Requesting)
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getTrendingBooks(limit, offset, source)
            withContext(Dispatchers.Main) {
                trendingTitlesResponse.setValue(result)
            }
        }
    }

    fun getRecentlyReadTitles(limit: Int, offset: Int) {
        viewModelScope.launch(Dispatchers.Main){
            recentlyReadTitlesResponse.setValue(IRNetworkResult.Requesting)
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.getRecentlyReadBooks(limit, offset)
            withContext(Dispatchers.Main) {
                recentlyReadTitlesResponse.setValue(result)
            }
        }
    }

    fun performSearchForBooks(query:String){
        viewModelScope.launch(Dispatchers.Main){
            bookSearchResponse.setValue(IRNetworkResult.Requesting)
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.performSearchForBooks(query)
            withContext(Dispatchers.Main) {
                bookSearchResponse.setValue(result)
            }
        }
    }
}
