package com.ralrofen.payment.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.extend.string
import com.ralrofen.payment.R

/**
 * The half-price promotion: the promo plan's month at its introductory price (the store's first
 * finite pricing phase, else half the plan's price), then the regular plans.
 */
@Route(path = "/payment/halfPricePaymentActivity")
class HalfPricePaymentActivity : PaymentActivity() {
    override val title: String get() = string(R.string.pay_title_half_price)

    override val hasHalfPrice: Boolean get() = true
}
