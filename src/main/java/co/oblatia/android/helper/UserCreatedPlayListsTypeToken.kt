/*
 * Gson type token capturing List<PlayListInfoItem>; the empty body adds nothing beyond the
 * subclass itself.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.PlayListInfoItem
import com.google.gson.reflect.TypeToken

class UserCreatedPlayListsTypeToken : TypeToken<List<PlayListInfoItem>>() {}
