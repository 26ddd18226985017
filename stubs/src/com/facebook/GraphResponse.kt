// Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph API request, with the error
// when it failed.
package com.facebook

import org.json.JSONObject

class GraphResponse(val request: GraphRequest, val jsonObject: JSONObject?, val error: FacebookException?)
