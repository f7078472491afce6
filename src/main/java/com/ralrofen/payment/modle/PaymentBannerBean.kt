package com.ralrofen.payment.modle

import androidx.annotation.DrawableRes

/** One banner page of a payment screen; upgradeType 1 is the "liked me" page. */
data class PaymentBannerBean(
    var title: String = "",
    var content: String = "",
    @DrawableRes var icon: Int = 0,
    var upgradeType: Int = 0,
)
