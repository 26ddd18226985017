/*
 * Captures session cookies from each response this OkHttp interceptor sees and hands them to the
 * session helper. The request proceeds first. Then Set-Cookie headers are scanned and matching
 * ones are copied into the map returned by cookiesSet. That map is pushed back only when it holds
 * entries.
 */
package co.oblatia.android.network

import android.util.Log
import co.oblatia.android.helper.SessionManagerHelper
import java.net.HttpCookie
import okhttp3.Interceptor
import okhttp3.Response

class ReceivedCookiesInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalResponse = chain.proceed(chain.request())
        if (originalResponse.headers("Set-Cookie").isNotEmpty()) {
            val cookies: HashMap<String, String> =
                SessionManagerHelper.getInstance().cookiesSet
            for (header in originalResponse.headers("Set-Cookie")) {
                if (header.contains("session_id")) {
                    for (cookie: HttpCookie in HttpCookie.parse(header)) {
                        if (cookie.name == "session_id") {
                            if (cookie.value.length > 0) {
                                // The whole header line, not just the cookie value, is stored, and
                                // only when a parsed session_id cookie has a non-empty value.
                                cookies["session_id"] = header
                            }
                        }

                    }
                }
                // Unlike session_id, this is a plain substring test with no cookie parsing.
                if (header.contains("subject"))
                    cookies["subject"] = header
            }
            // Only the cookie names are logged, never their values
            Log.d("cookies", cookies.keys.toString())
            if (cookies.isNotEmpty()) {
                SessionManagerHelper.getInstance().updateUserCookies(cookies)
            }
        }
        return originalResponse
    }
}
