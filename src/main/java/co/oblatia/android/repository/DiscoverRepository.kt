/*
 * Fetches discover-page, category and author book listings by forwarding each request to the
 * discover service inside the inherited apiCall, so each method suspends and returns an
 * IRNetworkResult.
 */
package co.oblatia.android.repository

import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.utils.AppConstants

class DiscoverRepository : BaseRepository() {

    suspend fun getDiscoverPageData(limit: Int, offset: Int): IRNetworkResult =
        apiCall { IRServiceProvider.discoverService.getDiscoverPage(limit, offset) }

    /**
     * Page size is fixed at AppConstants.BOOKS_LIMIT, so callers pass only the category id and
     * offset.
     */
    suspend fun getBooksByCategory(categoryId: Int, offsetLimit: Int): IRNetworkResult =
        apiCall {
            IRServiceProvider.discoverService.getCategoryData(
                categoryId,
                offsetLimit,
                AppConstants.BOOKS_LIMIT
            )
        }

    suspend fun getBooksByAuthor(authorId: Int, offsetLimit: Int): IRNetworkResult =
        apiCall {
            IRServiceProvider.discoverService.getAuthorsData(
                authorId,
                offsetLimit,
                AppConstants.BOOKS_LIMIT
            )
        }

    /**
     * Overload keyed by a category URL string instead of an id, and unlike the id variant the
     * caller sets the limit.
     */
    suspend fun getBooksByCategory(
        categoryUrl: String,
        offsetLimit: Int,
        limit: Int
    ): IRNetworkResult =
        apiCall {
            IRServiceProvider.discoverService.getCategoryDataUsingUrl(
                categoryUrl,
                offsetLimit,
                limit
            )
        }
}
