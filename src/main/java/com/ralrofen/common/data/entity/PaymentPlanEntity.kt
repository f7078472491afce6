package com.ralrofen.common.data.entity

/**
 * The current payment plan: the running promotion (if any) and the store product codes of the
 * regular and the promotional plans.
 */
data class PaymentPlanEntity(
    var promo: Promo = Promo(),
    var promoPlan: Plan = Plan(),
    var regularPlan: Plan = Plan(),
) {
    /**
     * type: 2 = free days, 3 = introductory (half) price; remainingTime in seconds.
     */
    data class Promo(
        var promoId: Int = 0,
        var isPromo: Int = 0,
        var type: Int = 0,
        var remainingTime: Int = 0,
        var showGuide: Int = 0,
        var freeMonthDays: Int = 0,
        var freeQuarterDays: Int = 0,
        var freeHalfyearDays: Int = 0,
        var banner: List<Banner> = emptyList(),
    )

    /**
     * location: 1 top bar, 2 profile, 3 discover.
     */
    data class Banner(
        var url: String = "",
        var location: Int = 0,
    )

    data class Plan(
        var android: PriceCodes = PriceCodes(),
    )

    data class PriceCodes(
        var p1mPriceCode: String = "",
        var p3mPriceCode: String = "",
        var p6mPriceCode: String = "",
        /** Prices of the 1, 3 and 6 month plans, in dollars. */
        var r1mPrice: Double = 0.0,
        var r3mPrice: Double = 0.0,
        var r6mPrice: Double = 0.0,
    )
}
