// Stand-in for the Facebook SDK's GraphRequest: the Graph API can't be reached here, so a request
// ends with no object and an error response, on the main thread.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class GraphRequest private constructor(
    val accessToken: AccessToken?,
    val graphPath: String,
    private val callback: GraphJSONObjectCallback?
) {
    var parameters: Bundle = Bundle()

    fun interface GraphJSONObjectCallback {
        fun onCompleted(`object`: JSONObject?, response: GraphResponse?)
    }

    fun executeAsync() {
        Handler(Looper.getMainLooper()).post {
            val response = GraphResponse(this, null, FacebookException("Graph API not reachable: $graphPath"))
            callback?.onCompleted(null, response)
        }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(accessToken, "me", callback)
    }
}
