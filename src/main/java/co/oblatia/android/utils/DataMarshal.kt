/*
 * Turns like and dislike card id lists into the nested shape a request body needs, and stores
 * cards from a successful network response in the local database.
 */
package co.oblatia.android.utils

import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.persistence.IRDatabase

object DataMarshal {

    fun convertDataAsLikeAPINeeded(
        cardActionLikeList: List<Long>, cardActionUnLikeList: List<Long>
    ): ArrayList<HashMap<String, LinkedHashSet<Long?>?>?>? {
        // Builds a list that always has two maps, likes first and dislikes second. Each
        // LinkedHashSet drops duplicate ids and keeps their first order. For likes [3, 5, 3] and
        // no dislikes, the result is [{like_card_ids=[3, 5]}, {dislike_card_ids=[]}].
        val cardActionFeedList =
            ArrayList<HashMap<String, LinkedHashSet<Long?>?>?>()
        val likeMap = HashMap<String, LinkedHashSet<Long?>?>()
        val likedCardsSet = LinkedHashSet<Long?>()
        likedCardsSet.addAll(cardActionLikeList.toMutableList())
        likeMap["like_card_ids"] = likedCardsSet

        cardActionFeedList.add(likeMap)

        val disLikeMap = HashMap<String, LinkedHashSet<Long?>?>()
        val unLikedCardsSet = LinkedHashSet<Long?>()
        unLikedCardsSet.addAll(cardActionUnLikeList.toMutableList())
        disLikeMap["dislike_card_ids"] = unLikedCardsSet

        cardActionFeedList.add(disLikeMap)

        return cardActionFeedList
    }

    /**
     * Keeps the cards of a successful response in the local card table. Runs on the caller's
     * (IO) thread.
     */
    fun storeCardsListInDb(result: IRNetworkResult.Success) {
        (result.response.body() as? BookCardsItem)?.let {
            // Nothing is stored when the body is not a BookCardsItem or when the database instance
            // or its dao is null.
            IRDatabase.getInstance(OblatiaApp.instance)?.bookCardsDao?.insertBookCards(listOf(it))
        }
    }
}
