/*
 * Gson type token for List<BookCardsItem>, the same type as LikedCardTypeToken.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.BookCardsItem
import com.google.gson.reflect.TypeToken

class LikedCardsBooksListTypeToken : TypeToken<List<BookCardsItem>>()
