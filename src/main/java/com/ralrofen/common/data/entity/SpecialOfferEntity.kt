package com.ralrofen.common.data.entity

/** The special offer on single unlocks: coins left, whether the offer runs and coins can be bought. */
data class SpecialOfferEntity(
    var coins: Int = 0,
    var specialOffer: Boolean = false,
    var canBuy: Boolean = false,
)
