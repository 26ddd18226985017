/*
 * Gson type token capturing List<BookCardsItem>, so parsed elements are BookCardsItem rather than
 * maps.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.BookCardsItem
import com.google.gson.reflect.TypeToken

class LikedCardTypeToken : TypeToken<List<BookCardsItem>>()
