package stubs.server

import com.ralrofen.common.net.exception.ErrorCode

/*
 * Payment: the plans (the app settings' paymentPlan, with the regular store products when the
 * settings name none), purchase verification (Google Play can't be reached from here, so no
 * purchase verifies and nobody becomes a member through this server), the payment history of
 * members (one payment each, made from the seed's members) and cancelling auto-renew.
 */

private val REGULAR_PLAN = mapOf("android" to mapOf(
    "p1mPriceCode" to "premium_1_month", "p3mPriceCode" to "premium_3_months", "p6mPriceCode" to "premium_6_months",
    "r1mPrice" to 29.99, "r3mPrice" to 59.99, "r6mPrice" to 89.99,
))

private const val DAY = 24 * 3600L

/** Each user's payments, newest first: the seed's members get the payment of their membership. */
private fun payments(c: Call): MutableMap<String, MutableList<Json>> = c.store.bag("payments") {
    val now = System.currentTimeMillis() / 1000
    c.store.users.values.filter { ((it["member"] as? Number)?.toInt() ?: 0) > 0 }.associate { u ->
        val expired = (u["expiredDate"] as? Number)?.toLong()?.takeIf { it > 0 } ?: (now + 20 * DAY)
        u["userId"].toString() to mutableListOf<Json>(mutableMapOf(
            "transId" to "GPA.3345-${u["userId"]}", "type" to "1", "typeName" to "Google Play",
            "amount" to "29.99", "currency" to "USD", "username" to u["username"],
            "paymentDateTsp" to expired - 30 * DAY, "expiredDateTsp" to expired,
        ))
    }.toMutableMap()
}

/** Part of the stand-in server's table ([ROUTES]): "METHOD path" -> operation. */
internal val PAYMENT_ROUTES: Map<String, (Call) -> Any?> = mapOf(
    "GET payment/plan" to { c ->
        c.me()
        @Suppress("UNCHECKED_CAST")
        (c.store.settings["paymentPlan"] as? Map<String, Any?>).orEmpty().toMutableMap().apply { putIfAbsent("regularPlan", REGULAR_PLAN) }
    },
    "POST payment/verify" to { c ->
        c.me(); c.str("productId"); c.str("purchaseToken")
        throw ApiError(ErrorCode.UNKNOWN, msg = "This purchase could not be verified with Google Play.")
    },
    "GET payment/history" to { c ->
        val list = payments(c)[c.me()["userId"].toString()].orEmpty()
        mapOf("paymentList" to list.sortedByDescending { it["paymentDateTsp"] as Long }, "subscribeType" to if (list.isEmpty()) "" else "android")
    },
    "POST payment/cancelSubscription" to { c ->
        val me = c.me()
        if (me["password"] != c.str("password")) throw ApiError(ErrorCode.ERROR_PASSWORD_WRONG, msg = "The password is incorrect.")
        if (((me["member"] as? Number)?.toInt() ?: 0) == 0) throw ApiError(ErrorCode.UNKNOWN, msg = "You have no subscription to cancel.")
        me["autoRenew"] = 0
        emptyMap<String, Any>()
    },
)
