/*
 * Gives repository subclasses shared ways to run Retrofit calls and reach the default preferences.
 * apiCall folds a suspend request's Response or any thrown exception into an IRNetworkResult,
 * while apiCallForResponse returns the raw Response or null.
 */
package co.oblatia.android.repository

import android.content.Context
import co.oblatia.android.helper.PreferenceHelper
import co.oblatia.android.helper.PreferenceHelper.get
import co.oblatia.android.helper.PreferenceHelper.set
import co.oblatia.android.network.IRNetworkResult
import com.google.gson.JsonSyntaxException
import java.io.IOException
import retrofit2.Response
import timber.log.Timber

open class BaseRepository {

    /**
     * Any returned Response, even a non-2xx one, becomes Success; only a thrown exception becomes
     * Failure, whose message may be null.
     */
    suspend fun <T> apiCall(
        call: suspend () -> Response<out T>
    ): IRNetworkResult {

        return try {
            IRNetworkResult.Success(call())
        } catch (e: IOException) {  /* Thrown when an I/O operation has failed or been interrupted */
            IRNetworkResult.Failure(e.message)
        } catch (e: JsonSyntaxException) {
            IRNetworkResult.Failure(e.message)
        } catch (e: IllegalStateException) {
            IRNetworkResult.Failure(e.message)
        } catch (e: Exception) {
            IRNetworkResult.Failure(e.message)
        }
    }

    suspend fun <T> apiCallForResponse(
        call: suspend () -> Response<T>
    ): Response<T>? {
        return try {
            call()
        } catch (e: Exception) {
            // Null tells the caller the call threw; the cause is only logged.
            Timber.d("Error while doing api call (service)..." + e.message)
            return null
        }

    }

    /**
     * T is reified, so the value type is fixed at each call site.
     */
    inline fun <reified T : Any> getPreference(context: Context, key: String): T? {
        val pref =
            PreferenceHelper.defaultPrefs(context)
        return pref[key]
    }

    fun saveToPreference(context:Context, key:String, value: String?) {
        PreferenceHelper.defaultPrefs(context)[key] = value
    }

}
