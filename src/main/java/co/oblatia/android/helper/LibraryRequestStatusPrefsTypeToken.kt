/*
 * Gson type token for HashMap<Long, LibraryBookUpdates>, the same type as
 * FailedRequestsMapTypeToken.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.LibraryBookUpdates
import com.google.gson.reflect.TypeToken

class LibraryRequestStatusPrefsTypeToken : TypeToken<HashMap<Long, LibraryBookUpdates>>()
