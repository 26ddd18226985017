package co.oblatia.android.helper

import android.content.Context
import android.content.SharedPreferences
import co.oblatia.android.helper.PreferenceHelper.get
import co.oblatia.android.helper.PreferenceHelper.set
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.utils.JsonUtils
import com.google.gson.reflect.TypeToken

class UserAccountPrefsHelper private constructor(private var context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: UserAccountPrefsHelper? = null

        /**
         * Double-checked locking: the volatile field lets the unlocked read skip the lock, and the
         * second check inside it stops a second instance being built.
         */
        fun getInstance(context: Context): UserAccountPrefsHelper =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserAccountPrefsHelper(
                    context
                ).also {
                    INSTANCE = it
                }
            }
    }

    // Assigned when the helper is constructed.
    private val LIKED_CARDS_BOOKS: String

    private var likedCardsInBooksPref: SharedPreferences

    private var lastViewFollowingCardId: SharedPreferences

    private var lastViewFollowingCardSize: SharedPreferences

    private var lastViewedBooksToggle: SharedPreferences

    private var playListProgressPref: SharedPreferences

    private var metricsActivityPref: SharedPreferences

    /**
     * A missing or empty entry gives an empty list without calling Gson.
     */
    fun getLikedCardsBooksList(): List<BookCardsItem> {
        val json = likedCardsInBooksPref.get<String>(LIKED_CARDS_BOOKS) ?: ""
        if (json.isEmpty()) return arrayListOf()
        val type = object : TypeToken<List<BookCardsItem>>() {}.type
        return JsonUtils.getDefaultGson().fromJson(json, type)
    }

    fun updateLastViewedCardId(bookObjId: String, cardId: Long) {
        // Shares the preferences file with the liked-cards JSON, so a bookObjId equal to
        // LIKED_CARDS_BOOKS would overwrite that list.
        likedCardsInBooksPref.set(bookObjId, cardId)
    }

    /**
     * Returns 0 when nothing was saved for this book.
     */
    fun getLastViewedCardId(bookObjId: String): Long {
        return likedCardsInBooksPref.get<Long>(bookObjId) ?: 0L
    }

    fun updateLastViewedFollowingCardId(bookObjId: String, cardId: Long) {
        lastViewFollowingCardId.set(bookObjId, cardId)
    }

    fun updateLastViewedFollowingCardSize(bookObjId: String, cardSize: Int) {
        lastViewFollowingCardSize.set(bookObjId, cardSize)
    }

    fun getLastViewedFollowingCardId(bookObjId: String): Long {
        return lastViewFollowingCardId.get<Long>(bookObjId) ?: 0L
    }

    fun getLastViewedFollowingCardSize(bookObjId: String): Int {
        return lastViewFollowingCardSize.get<Int>(bookObjId) ?: 0
    }

    fun updateLastToggleStandAlone(bookObjId: String, selectedToggleName: String) {
        lastViewedBooksToggle.set(bookObjId, selectedToggleName)
    }

    fun getLastToggleStandAlone(bookObjId: String): String =
        lastViewedBooksToggle.get<String>(bookObjId) ?: ""

    fun isLikedCard(bookObjId: Long, cardId: Long): Boolean{
        // Without an account email no card counts as liked, and the stored list is not read.
        if (getEmailFromAccount().isEmpty()) return false
        val json = likedCardsInBooksPref.get<String>(LIKED_CARDS_BOOKS) ?: ""
        if (json.isEmpty()) return false
        val type = object : TypeToken<List<BookCardsItem>>() {}.type
        val cardsListHashMapFromPreferencesObj: MutableList<BookCardsItem> =
            JsonUtils.getDefaultGson().fromJson(json, type)
        cardsListHashMapFromPreferencesObj.forEach {
            if (it.bookId != null && it.bookId == bookObjId.toLong()) {
                if (!it.cards.isNullOrEmpty()) {
                    it.cards.forEach { cards ->
                        if (cards.bookCardId == cardId) return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Overwrites only a saved entry whose listId matches; an entry saved under this key with
     * another listId is written back unchanged. With nothing saved yet, itemProgress is stored as
     * given and isFromErrorState has no effect.
     */
    fun updatePlayListProgress(
        listId: Long,
        itemProgress: PlayListProgress,
        isFromErrorState: Boolean = false
    ) {
        val json = playListProgressPref.get<String>(listId.toString())
        val updatedProgress: PlayListProgress? = if (!json.isNullOrEmpty()) {
            val savedProgress =
                JsonUtils.getDefaultGson().fromJson(json, PlayListProgress::class.java)
            if (savedProgress != null && savedProgress.listId == listId) {
                // Error state resets the incoming progress to -1 and drops its per-book listened
                // map before it replaces the saved entry.
                if (isFromErrorState){
                    itemProgress.playListProgress = -1f
                    itemProgress.bookListenedStateMap.clear()
                }
                itemProgress
            } else {
                savedProgress
            }
        } else {
            itemProgress
        }

        playListProgressPref.set(
            listId.toString(),
            JsonUtils.toJson(updatedProgress).orEmpty()
        )
    }

    /**
     * apply() writes asynchronously, so a read straight after may still see old data.
     */
    fun clearMetricsActivityData() { metricsActivityPref.edit().clear().apply() }

    enum class SIGNUP_SOURCE(var value: String) {
        EMAIL("Email"),
        FACEBOOK("Facebook"),
    }
}
