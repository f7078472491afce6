package com.ralrofen.common.data.entity

/**
 * Boost state of the user: boosts left, and the seconds left of the running normal or gift boost.
 */
data class BoostEntity(
    var boostsRemainCount: Int = 0,
    var normalBoostsRemainTime: Int = 0,
    var giftBoostsRemainTime: Int = 0,
)
