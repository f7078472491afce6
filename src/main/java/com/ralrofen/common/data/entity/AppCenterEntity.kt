package com.ralrofen.common.data.entity

import androidx.annotation.DrawableRes

/**
 * One app center tile. Its id is its jumpType (the key of its tap action and of the server's app
 * center items); review data comes from the server.
 */
data class AppCenterEntity(
    var title: String = "",
    var content: String = "",
    var isShowArrow: Boolean = false,
    var jumpType: Int = 0,
    var isVip: Boolean = false,
    @DrawableRes var iconResId: Int = 0,
    var isHidden: Boolean = false,
) {
    val id: Int get() = jumpType
    val icon: Int get() = iconResId

    /** Shows the gold mark (the tile is for members). */
    val needGoldIcon: Boolean get() = isVip
    var isNewTip: Boolean = false
    var reviewCnt: Int = 0
    var avgScore: Double = 0.0
    var reviewList: List<Any> = emptyList()
}
