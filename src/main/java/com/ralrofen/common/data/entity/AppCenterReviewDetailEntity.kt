package com.ralrofen.common.data.entity

/** A page of an app center item's reviews, with the item's rating summary. */
data class AppCenterReviewDetailEntity(
    var list: List<AppCenterReviewEntity> = emptyList(),
    var countInfo: CountInfo = CountInfo(),
) {
    data class CountInfo(
        var reviewCnt: Int = 0,
        var avgScore: Double = 0.0,
        /** Reviews per score: index i counts the reviews of i + 1 stars. */
        var scoreGroupCnt: MutableList<Int> = mutableListOf(0, 0, 0, 0, 0),
        /** 1 = the signed-in user has reviewed the item. */
        var isReviewed: Int = 0,
    )
}
