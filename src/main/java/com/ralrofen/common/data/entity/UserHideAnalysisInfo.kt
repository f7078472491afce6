package com.ralrofen.common.data.entity

/**
 * The privacy fields of any user-like JSON: hidden (1 all, 3 likes only, 4 likes + premium,
 * 5 same STD only), the gender hidden from, whether the user liked me, the STD key sum.
 */
data class UserHideAnalysisInfo(
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    var likedMe: Int = 0,
    var disability: Long = 0L,
)
