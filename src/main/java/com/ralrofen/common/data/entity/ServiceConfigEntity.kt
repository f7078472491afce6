package com.ralrofen.common.data.entity

/**
 * Today's use of the limited actions and their daily limits (a limit of 0 = no limit);
 * remainTime is the milliseconds until the counts reset.
 */
data class ServiceConfigEntity(
    var curWinkCnt: Int = 0,
    var maxWinkCnt: Int = 0,
    var curLikeCnt: Int = 0,
    var maxLikeCnt: Int = 0,
    var curSparkCnt: Int = 0,
    var maxSparkCnt: Int = 0,
    var remainTime: Int = 0,
    /** The dating-gallery card offered in spark, if any. */
    var datingGalleryCard: DatingGalleryCardEntity? = null,
)
