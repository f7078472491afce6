package com.ralrofen.run

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.server.storeProducts

/**
 * The phone's Play Store, as far as Google Play Billing asks it (its billing service,
 * "com.android.vending.billing.IInAppBillingService"): billing is supported, a product query is
 * answered with the products the stand-in server's plans name, at the plans' prices (a promotional
 * month with its introductory price as a first phase), and every purchase is refused
 * (BILLING_UNAVAILABLE), so nobody pays. [install] puts it on the phone (the start command does).
 */
object PlayStoreStandIn {
    private const val VENDING = "com.android.vending"
    private const val DESCRIPTOR = "com.android.vending.billing.IInAppBillingService"
    private const val OK = 0
    private const val BILLING_UNAVAILABLE = 3

    fun install(app: Application) {
        val action = "$VENDING.billing.InAppBillingService.BIND"
        val component = ComponentName(VENDING, "$VENDING.billing.InAppBillingService")
        val packages = shadowOf(app.packageManager)
        packages.installPackage(PackageInfo().apply { packageName = VENDING; applicationInfo = ApplicationInfo().apply { packageName = VENDING } })
        packages.addServiceIfNotPresent(component)
        packages.addIntentFilterForService(component, IntentFilter(action))
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(action).setPackage(VENDING).setComponent(component), component, BillingService())
    }

    /** The billing service's calls by their AIDL numbers: 1 and 10 ask whether billing is supported, 901 asks for product details. */
    private class BillingService : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            data.enforceInterface(DESCRIPTOR)
            reply!!.writeNoException()
            when (code) {
                1, 10 -> reply.writeInt(OK)
                901 -> {
                    data.readInt(); data.readString(); data.readString()
                    val asked = Bundle.CREATOR.createFromParcel(data.also { it.readInt() }).getStringArrayList("ITEM_ID_LIST").orEmpty()
                    val server = StandIn.server ?: error("no stand-in server")
                    val found = storeProducts(server.store).filter { it["productId"] in asked }.map { details(it) }
                    answer(reply, Bundle().apply { putInt("RESPONSE_CODE", OK); putStringArrayList("DETAILS_LIST", ArrayList(found)) })
                }
                // a purchase (8, the buy intent) and everything else: refused
                else -> answer(reply, Bundle().apply {
                    putInt("RESPONSE_CODE", BILLING_UNAVAILABLE); putString("DEBUG_MESSAGE", "Purchases are refused here.")
                })
            }
            return true
        }

        private fun answer(reply: Parcel, bundle: Bundle) {
            reply.writeInt(1)
            bundle.writeToParcel(reply, 0)
        }

        /** A subscription's product details as Google Play writes them. */
        private fun details(p: Map<String, Any?>): String {
            val months = p["months"] as Int
            fun phase(price: Double, recurrence: Int, cycles: Int) = JSONObject().put("priceAmountMicros", (price * 1_000_000).toLong())
                .put("priceCurrencyCode", "USD").put("formattedPrice", "$%.2f".format(price)).put("billingPeriod", "P${months}M")
                .put("recurrenceMode", recurrence).put("billingCycleCount", cycles)
            val phases = JSONArray()
            (p["introPrice"] as Double?)?.let { phases.put(phase(it, 2, 1)) }
            phases.put(phase(p["price"] as Double, 1, 0))
            val offer = JSONObject().put("basePlanId", "p${months}m").put("offerIdToken", "offer-${p["productId"]}")
                .put("offerTags", JSONArray()).put("pricingPhases", phases)
            return JSONObject().put("productId", p["productId"]).put("type", "subs").put("title", "Premium, $months month(s)")
                .put("name", "Premium, $months month(s)").put("description", "").put("skuDetailsToken", "token-${p["productId"]}")
                .put("subscriptionOfferDetails", JSONArray().put(offer)).toString()
        }
    }
}
