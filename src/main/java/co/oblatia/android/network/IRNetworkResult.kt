/*
 * Request state: in flight, succeeded with a raw Retrofit response, or failed with an optional
 * message.
 */
package co.oblatia.android.network

import retrofit2.Response

sealed class IRNetworkResult {
    object Requesting : IRNetworkResult()
    data class Success(val response: Response<*>) : IRNetworkResult()
    data class Failure(val errorMessage: String?) : IRNetworkResult()

}
