/*
 * A book download's state: requesting, success carrying any response type, or failure with an
 * optional message.
 */
package co.oblatia.android.network

sealed class DownloadBookResult {

    object Requesting : DownloadBookResult()
    data class Success<out T>(val response: T) : DownloadBookResult()
    data class Failure(val errorMessage: String?) : DownloadBookResult()
}
