/*
 * Gson type token capturing List<UserProfileResult>, so deserialization yields typed list
 * elements.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.UserProfileResult
import com.google.gson.reflect.TypeToken

class BooksListTypeToken : TypeToken<List<UserProfileResult>>()
