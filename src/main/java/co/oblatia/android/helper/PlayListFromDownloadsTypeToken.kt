/*
 * Gson type token for a single PlayListInfoItem rather than a list of them.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.PlayListInfoItem
import com.google.gson.reflect.TypeToken

class PlayListFromDownloadsTypeToken : TypeToken<PlayListInfoItem>()
