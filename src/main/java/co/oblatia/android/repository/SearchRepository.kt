/*
 * Each method sends one search-service request through apiCall and returns apiCall's result,
 * suspending until it finishes.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.service.IRServiceProvider

class SearchRepository : BaseRepository() {

    /**
     * An empty source uses the unscoped query endpoint. Any other source, including
     * whitespace-only, goes to getSearchQueryResultsForList with the query.
     */
    suspend fun getSearchResults(queryString: String, source : String) =
        if(source.isEmpty())
            apiCall {
                IRServiceProvider.searchService.getSearchQueryResults(queryString)
            }
        else
            apiCall {
                IRServiceProvider.searchService.getSearchQueryResultsForList(queryString, source)
            }

    suspend fun profileSearch(queryString: String) = apiCall {
        IRServiceProvider.searchService.getSearchQueryResultsForProfile(queryString)
    }

    /**
     * Limit and offset pass through unchanged for paging. Source is forwarded even when empty,
     * unlike in getSearchResults.
     */
    suspend fun getTrendingBooks(limit:Int, offset: Int, source : String) = apiCall {
        IRServiceProvider.searchService.getTrendingBooks(limit, offset, source)
    }

    suspend fun getRecentlyReadBooks(limit: Int, offset: Int) = apiCall {
        IRServiceProvider.searchService.getRecentlyReadBooks(limit, offset)
    }


    suspend fun performSearchForBooks(query:String) = apiCall {
        IRServiceProvider.searchService.performSearchForBooks(query)
    }
}
