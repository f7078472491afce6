package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * Payment: the plans (the app settings' paymentPlan, with the regular and promotional store products
 * when the settings name none, and the user's own running promotion), purchase verification (Google
 * Play can't be reached from here, so no purchase verifies and nobody becomes a member through this
 * server), the payment history (bag
 * "payments": none unless a test puts one there) and cancelling the auto-renew of a subscription.
 */

private val REGULAR_PLAN = mapOf("android" to mapOf(
    "p1mPriceCode" to "premium_1_month", "p3mPriceCode" to "premium_3_months", "p6mPriceCode" to "premium_6_months",
    "r1mPrice" to 29.99, "r3mPrice" to 59.99, "r6mPrice" to 89.99,
))

/** The promotional (half price) plan's product when the settings name none: its month, at the regular month's price. */
private val PROMO_PLAN = mapOf("android" to mapOf("p1mPriceCode" to "premium_1_month_promo", "r1mPrice" to 29.99))

/**
 * The products the plans name, as the store sells them (the Play Store stand-in answers product
 * queries with these): productId, months, price in dollars, and for the promotional plan's month
 * its introductory price, half the price.
 */
@Suppress("UNCHECKED_CAST")
fun storeProducts(store: Store): List<Map<String, Any?>> {
    val plan = (store.settings["paymentPlan"] as? Map<String, Any?>).orEmpty()
    val regular = ((plan["regularPlan"] ?: REGULAR_PLAN) as Map<String, Any?>)["android"] as Map<String, Any?>
    val promo = ((plan["promoPlan"] ?: PROMO_PLAN) as Map<String, Any?>)["android"] as Map<String, Any?>
    fun product(codes: Map<String, Any?>, months: Int): Map<String, Any?>? = (codes["p${months}mPriceCode"] as? String)?.takeIf { it.isNotEmpty() }
        ?.let { mapOf("productId" to it, "months" to months, "price" to ((codes["r${months}mPrice"] as? Number)?.toDouble() ?: 0.0)) }
    return listOfNotNull(product(regular, 6), product(regular, 3), product(regular, 1),
        product(promo, 1)?.let { it + ("introPrice" to Math.floor(it["price"] as Double * 50) / 100) })
}

/** Each user's payments (transId, type, typeName, amount, currency, username, paymentDateTsp, expiredDateTsp). */
private fun payments(c: Call): MutableMap<String, MutableList<Json>> = c.store.bag("payments") { mutableMapOf<String, MutableList<Json>>() }

private fun autoRenew(u: Json) = ((u["autoRenew"] as? Number)?.toInt() ?: 0) == 1

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val PAYMENT_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET payment/plan" to { c ->
        val me = c.me()
        @Suppress("UNCHECKED_CAST")
        (c.store.settings["paymentPlan"] as? Map<String, Any?>).orEmpty().toMutableMap().apply {
            putIfAbsent("regularPlan", REGULAR_PLAN)
            putIfAbsent("promoPlan", PROMO_PLAN)
            // the user's own promotion (seed "promo"), running until its endTime
            (me["promo"] as? Map<String, Any?>)?.let { p ->
                val left = ((p["endTime"] as? Number)?.toLong() ?: 0L) - System.currentTimeMillis() / 1000
                if (left > 0) this["promo"] = p - "endTime" + mapOf("isPromo" to 1, "remainingTime" to left.coerceAtMost(Int.MAX_VALUE.toLong()))
            }
        }
    },
    "POST payment/verify" to { c ->
        c.me(); c.str("productId"); c.str("purchaseToken")
        throw ApiError(ErrorCode.UNKNOWN, msg = "This purchase could not be verified with Google Play.")
    },
    "GET payment/history" to { c ->
        val list = payments(c)[c.me()["userId"].toString()].orEmpty()
        // a Google Play subscription: one paid for, or one that renews by itself
        mapOf("paymentList" to list.sortedByDescending { (it["paymentDateTsp"] as Number).toLong() }, "subscribeType" to if (list.isEmpty() && !autoRenew(c.me())) "" else "android")
    },
    "POST payment/cancelSubscription" to { c ->
        val me = c.me()
        if (me["password"] != c.str("password")) throw ApiError(ErrorCode.ERROR_PASSWORD_WRONG, msg = "The password is incorrect.")
        if (!autoRenew(me)) throw ApiError(ErrorCode.UNKNOWN, msg = "You have no subscription to cancel.")
        me["autoRenew"] = 0
        emptyMap<String, Any>()
    },
)
