package com.ralrofen.common.data.entity

/** One coin spent to unlock user [profId]; [isShowProfile] 1 while that profile can be opened. */
data class CoinsSpentRecordEntity(
    var profId: String = "",
    var username: String = "",
    var avatar: String = "",
    var isShowProfile: Int = 1,
    var created: Long = 0L,
)
