/*
 * Adds each stored session cookie to every outgoing OkHttp request as a Cookie header, then passes
 * the rebuilt request down the chain.
 */
package co.oblatia.android.network

import android.util.Log
import co.oblatia.android.helper.SessionManagerHelper
import okhttp3.Interceptor
import okhttp3.Response

class AddCookiesInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {

        val builder = chain.request().newBuilder()

        if (SessionManagerHelper.getInstance().cookiesSet.isNotEmpty()) {
            for (cookie in SessionManagerHelper.getInstance().cookiesSet.values)
            {
                // addHeader appends rather than replaces, so three stored cookies give three
                // Cookie headers.
                builder
                        .addHeader("Cookie", cookie)

                Log.i("KPT", "AddCookiesInterceptor intercept--->")
            }
        }
        return chain.proceed(builder.build())
    }
}
