/*
 * Gson type token for HashMap<Long, Boolean>, the same type as ListMarkedAsFinishedTypeToken.
 */
package co.oblatia.android.helper

import com.google.gson.reflect.TypeToken

class MarkAsFinishedStateForListTypeToken : TypeToken<HashMap<Long, Boolean>>()
