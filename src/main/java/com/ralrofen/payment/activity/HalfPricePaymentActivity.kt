package com.ralrofen.payment.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.android.billingclient.api.ProductDetails
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.libs.extend.string
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.SkuShowTextBean

/**
 * The half-price promotion: the promo plan's month at its introductory price (the store's first
 * finite pricing phase, else half the plan's price), then the regular plans.
 */
@Route(path = "/payment/halfPricePaymentActivity")
class HalfPricePaymentActivity : PaymentActivity() {
    override val title: String get() = string(R.string.pay_title_half_price)

    override fun plansOf(plan: PaymentPlanEntity, details: List<ProductDetails>): List<SkuShowTextBean> {
        val code = plan.promoPlan.android.p1mPriceCode.ifEmpty { string(com.ralrofen.common.R.string.google_play_activity_skus) }
        val price = plan.promoPlan.android.r1mPrice.takeIf { it > 0 } ?: plan.regularPlan.android.r1mPrice
        val intro = details.firstOrNull { it.productId == code }?.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.firstOrNull { it.recurrenceMode == 2 }
        val half = row(code, 1, price, details).apply {
            isActivity = true
            topTip = string(R.string.pay_half_price)
            introductorySumPrice = intro?.formattedPrice ?: "%.2f".format(price / 2)
        }
        return listOf(half) + super.plansOf(plan, details).onEach { it.topTip = "" }
    }
}
