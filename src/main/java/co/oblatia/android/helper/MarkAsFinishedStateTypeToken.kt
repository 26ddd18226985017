/*
 * Gson type token capturing HashMap<String, Boolean>, the same type as
 * BookMarkedAsFinishedTypeToken.
 */
package co.oblatia.android.helper

import com.google.gson.reflect.TypeToken

class MarkAsFinishedStateTypeToken : TypeToken<HashMap<String, Boolean>>()
