package co.oblatia.android.utils

object DataMarshal {

    /**
     * Always returns two maps in this order: "like_card_ids", then "dislike_card_ids". The
     * LinkedHashSet drops repeated ids and keeps first-seen order, so [5, 3, 5] becomes {5, 3}.
     * Empty input gives empty sets, never null.
     */
    fun convertDataAsLikeAPINeeded(
        cardActionLikeList: List<Long>, cardActionUnLikeList: List<Long>
    ): ArrayList<HashMap<String, LinkedHashSet<Long?>?>?>? {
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
}
