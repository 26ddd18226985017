/*
 * Gson type token for HashMap<String, Boolean>; subclassing keeps the generic arguments readable
 * at runtime.
 */
package co.oblatia.android.helper

import com.google.gson.reflect.TypeToken

class BookMarkedAsFinishedTypeToken : TypeToken<HashMap<String, Boolean>>()
