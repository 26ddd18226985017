/*
 * Gson type token for HashMap<Long, LibraryBookUpdates>; Gson parses the JSON object keys into
 * Long.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.LibraryBookUpdates
import com.google.gson.reflect.TypeToken

class FailedRequestsMapTypeToken : TypeToken<HashMap<Long, LibraryBookUpdates>>()
