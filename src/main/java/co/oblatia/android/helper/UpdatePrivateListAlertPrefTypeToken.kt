/*
 * Gson type token for HashMap<Long, String>, the same type as PrivateListAlertPrefTypeToken.
 */
package co.oblatia.android.helper

import com.google.gson.reflect.TypeToken

class UpdatePrivateListAlertPrefTypeToken : TypeToken<HashMap<Long, String>>()
