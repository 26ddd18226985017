/*
 * Gson type token capturing HashMap<String, String> for generic-aware JSON conversion.
 */
package co.oblatia.android.helper

import com.google.gson.reflect.TypeToken

class CookiesTypeToken : TypeToken<HashMap<String, String>>()
