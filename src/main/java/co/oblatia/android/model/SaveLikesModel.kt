/*
 * Collects card ids to like and unlike, plus card metrics.
 */
package co.oblatia.android.model

/**
 * The lists are var and mutable, so callers may add to them or replace them.
 */
data class SaveLikesModel(
    var cardActionLikeList:MutableList<Long> = mutableListOf(),
    var cardActionUnLikeList:MutableList<Long> = mutableListOf(),
    var cardMetricList:MutableList<CardMetrics> = mutableListOf(),
)
