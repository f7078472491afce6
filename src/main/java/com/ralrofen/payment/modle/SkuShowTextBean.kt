package com.ralrofen.payment.modle

/**
 * One plan row of a payment screen: the store product, its length in months (0 or less: weekly)
 * and the prices shown (from the store's product details when it answers, else the plan's own).
 */
data class SkuShowTextBean(
    var productId: String = "",
    var month: Int = 1,
    var topTip: String = "",
    var paySumPrice: String = "",
    var payMoPrice: String = "",
    var payMoPriceMMFormat: String = "",
    var priceCurrencyCode: String = "",
    var paySave: String = "",
    var isActivity: Boolean = false,
    var introductorySumPrice: String = "",
    var inviteFreeDay: Int = 0,
    var isSelect: Boolean = false,
)
