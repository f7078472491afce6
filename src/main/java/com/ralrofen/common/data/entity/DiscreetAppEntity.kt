package com.ralrofen.common.data.entity

import androidx.annotation.DrawableRes

/** A launcher icon to pick: [iconId] names its activity-alias, [isWhiteBG] draws it on a white tile. */
data class DiscreetAppEntity(val iconId: Int, @DrawableRes val icon: Int, val isWhiteBG: Boolean = false)
