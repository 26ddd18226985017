package co.oblatia.android.network

import co.oblatia.android.R
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.utils.NetworkConstants
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services of IRServiceProvider. The base URL is the setting api_base_url
 * (res/values/settings.xml), read once from the running application when the first
 * service is built.
 */
object IRNetworkClient {

    var baseUrl: String? = null
        get() = field ?: OblatiaApp.instance.getString(R.string.api_base_url).also { field = it }

    /**
     * The app's server session: cookies it sets are stored and sent back on every request.
     */
    fun <T> getNetworkClient(c: Class<T>): T {
        val client = OkHttpClient.Builder()
            .addInterceptor(AddCookiesInterceptor())
            .addInterceptor(ReceivedCookiesInterceptor())
            .connectTimeout(NetworkConstants.TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(NetworkConstants.TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(NetworkConstants.TIMEOUT, TimeUnit.SECONDS)
            .build()
        return retrofit(client).create(c)
    }

    /**
     * The mail API client: same base URL and timeouts, without the session cookies.
     */
    fun <T> getEMailClient(c: Class<T>): T {
        val client = OkHttpClient.Builder()
            .connectTimeout(NetworkConstants.TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(NetworkConstants.TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(NetworkConstants.TIMEOUT, TimeUnit.SECONDS)
            .build()
        return retrofit(client).create(c)
    }

    private fun retrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl!!)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
