package com.ralrofen.common.data.entity

/**
 * One app center item as the server lists it: its id (the tile's jumpType), the texts that replace
 * the tile's own when not empty, its reviews, and the blog contest it runs, if any.
 */
data class AppCenterServiceEntity(
    var id: Int = 0,
    var itemTitle: String = "",
    var itemDetail: String = "",
    var reviewCnt: Int = 0,
    var avgScore: Double = 0.0,
    /** The latest reviews. */
    var reviewList: List<AppCenterReviewEntity> = emptyList(),
    /** The blog contest of this item ("" = none) and the hashtag its posts carry. */
    var contestId: String = "",
    var hashtag: HashtagEntity = HashtagEntity(),
) {
    data class HashtagEntity(
        var id: Int = 0,
        var descr: String = "",
    )
}
