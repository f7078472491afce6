package com.ralrofen.common.data.entity

import androidx.annotation.DrawableRes

/** One page of the Pride-month banner: its background and its text. */
data class PrideMonthBannerEntity(
    @DrawableRes var bg: Int = 0,
    var content: String = "",
)
