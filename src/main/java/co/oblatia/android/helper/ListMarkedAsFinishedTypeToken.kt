/*
 * Gson type token capturing HashMap<Long, Boolean>; Gson parses the JSON string keys into Long.
 */
package co.oblatia.android.helper

import com.google.gson.reflect.TypeToken

class ListMarkedAsFinishedTypeToken : TypeToken<HashMap<Long, Boolean>>()
