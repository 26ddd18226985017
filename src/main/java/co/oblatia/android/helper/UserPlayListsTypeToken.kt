/*
 * Gson type token for List<PlayListInfoItem>, the same type as UserCreatedPlayListsTypeToken.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.PlayListInfoItem
import com.google.gson.reflect.TypeToken

class UserPlayListsTypeToken : TypeToken<List<PlayListInfoItem>>() {}
