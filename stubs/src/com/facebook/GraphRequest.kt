// Stand-in for the Facebook SDK's GraphRequest: the Graph API can't be reached here, so its users are
// the ones a test put in `users` (by Facebook user id). A "me" request with a live token of a known
// user ends with that user's fields named in the "fields" parameter; any other ends with no object
// and an error response. Either way on the main thread.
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
            val user = accessToken?.takeIf { !it.isExpired && graphPath == "me" }?.let { users[it.userId] }
            val response = if (user == null) {
                GraphResponse(this, null, FacebookException("Graph API not reachable: $graphPath"))
            } else {
                val fields = parameters.getString("fields").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                val answer = JSONObject()
                for (field in fields) if (user.has(field)) answer.put(field, user.get(field))
                GraphResponse(this, answer, null)
            }
            callback?.onCompleted(response.jsonObject, response)
        }
    }

    companion object {
        /** The Graph API's users by Facebook user id: only a test fills this. */
        @JvmStatic
        val users = HashMap<String, JSONObject>()

        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(accessToken, "me", callback)
    }
}
