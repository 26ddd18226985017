/*
 * Gson type token capturing HashMap<Long, String>, with Long keys parsed from the JSON strings.
 */
package co.oblatia.android.helper

import com.google.gson.reflect.TypeToken

class PrivateListAlertPrefTypeToken : TypeToken<HashMap<Long, String>>()
