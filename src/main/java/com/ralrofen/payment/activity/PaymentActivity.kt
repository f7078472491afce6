/*
 * initView observes PaymentPlanManager's LiveData and also requests the plans; each answer goes
 * through showPlans, which rebuilds the rows with plansOf and row and keeps exactly one row
 * selected. Subclasses change the title, the adapter, the rows or the half-price flag through the
 * open members. Continue runs buy, which creates a single BillingClient on first use, connects,
 * queries the chosen product and launches the flow. The client's listener feeds onPurchases, which
 * verifies the purchase with the server, reloads the profile, posts PaySuccessEvent and closes the
 * screen; onDestroy ends the client.
 */
package com.ralrofen.payment.activity

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.adapter.PaymentItemAdapter
import com.ralrofen.payment.modle.SkuShowTextBean

/**
 * The plans page goUpgrade opens: PaymentPlanManager's plans (prices from the store's product
 * details when Google Play answers, else the plan's own dollar prices), one chosen; continue
 * starts the purchase through the billing library, and a purchase counts only once the server has
 * verified it.
 */
@Route(path = "/payment/paymentActivity")
open class PaymentActivity : BaseActivity() {
    private val rvPlans: RecyclerView by bind(R.id.rvPaymentPlans)
    private val tvTip: TextView by bind(R.id.tvPaymentTip)
    private val btContinue: TextView by bind(R.id.btPaymentContinue)
    /**
     * The same list is handed to the adapter by createAdapter, so showPlans refills it in place
     * instead of replacing it.
     */
    protected val plans = ArrayList<SkuShowTextBean>()
    private lateinit var planAdapter: BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>
    /**
     * Created on the first buy and reused on later taps; it stays null until then.
     */
    private var billingClient: BillingClient? = null
    /**
     * Product details from the last successful plan request; until that request succeeds this is
     * empty, and row falls back to the plan's own dollar prices. The LiveData path reuses whatever
     * is stored here.
     */
    private var details: List<ProductDetails> = emptyList()

    override val layoutId: Int
        get() = R.layout.activity_payment

    protected open val title: String get() = string(R.string.pay_title_upgrade)

    protected open fun createAdapter(): BaseQuickAdapter<SkuShowTextBean, BaseViewHolder> =
        PaymentItemAdapter(R.layout.item_payment_plan, plans)

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(title, com.ralrofen.common.R.color.text_theme)
        // createAdapter is called only here, after plans exists, so overrides can pass plans to
        // their adapter.
        planAdapter = createAdapter().apply {
            setOnItemClickListener { _, _, position -> select(position) }
        }
        rvPlans.layoutManager = LinearLayoutManager(this)
        rvPlans.adapter = planAdapter
        btContinue.click { buy() }
        // The plan comes first (the store's prices follow only when Google Play answers).
        PaymentPlanManager.getInstance().paymentPlanLiveData.observe(this) { showPlans(it) }
        // The success callback stores the details before showing the rows, so these rows carry
        // store prices; the observer above may already have shown them with the older details. On
        // failure only the tip changes, and any rows already shown stay.
        PaymentPlanManager.getInstance().requestPaymentPlanInfo(this, 1, { plan, found ->
            details = found
            showPlans(plan)
        }, {
            tvTip.text = string(R.string.pay_plans_failed)
        })
    }

    private fun showPlans(plan: PaymentPlanEntity) {
        val rows = plansOf(plan, details)
        // The selection is kept by position across refreshes: first the currently selected index
        // if it still fits, then the intent's index if it fits, else 0. E.g. with 3 new rows and
        // an old selection of 4, the intent's 1 is used if given, otherwise 0. With no rows,
        // nothing is marked.
        val chosen = plans.indexOfFirst { it.isSelect }.takeIf { it in rows.indices }
            ?: intent.getIntExtra("PAYMENT_ITEM_CURRENT_SELECT_INDEX", -1).takeIf { it in rows.indices } ?: 0
        rows.forEachIndexed { i, row -> row.isSelect = i == chosen }
        plans.clear()
        plans.addAll(rows)
        planAdapter.notifyDataSetChanged()
    }

    /** goUpgrade's PAYMENT_ACTIVITY: the member's half-price promotion runs, so its row comes first. */
    protected open val hasHalfPrice: Boolean
        get() = intent.getStringExtra("PAYMENT_ACTIVITY") == "PAYMENT_ACTIVITY_HAS_HALF_PRICE"

    /**
     * The regular plans, longest first; a free-days promo adds its days to each. With [hasHalfPrice]
     * the promo plan's month at its introductory price (the store's first finite pricing phase, else
     * half the plan's price) comes first and takes the tip.
     */
    protected open fun plansOf(plan: PaymentPlanEntity, details: List<ProductDetails>): List<SkuShowTextBean> {
        val codes = plan.regularPlan.android
        val freeDays = plan.promo.type == PaymentPlanManager.PAYMENT_TYPE_FREE_DAYS
        val monthPrice = codes.r1mPrice
        // Rows come in the order 6, 3, 1 months. Rows with an empty price code are dropped before
        // indexing, so the best-value tip goes to the first row that remains.
        val regular = listOf(
            Triple(codes.p6mPriceCode, 6, codes.r6mPrice) to plan.promo.freeHalfyearDays,
            Triple(codes.p3mPriceCode, 3, codes.r3mPrice) to plan.promo.freeQuarterDays,
            Triple(codes.p1mPriceCode, 1, codes.r1mPrice) to plan.promo.freeMonthDays,
        ).filter { it.first.first.isNotEmpty() }.mapIndexed { i, (p, days) ->
            row(p.first, p.second, p.third, details).apply {
                if (i == 0) topTip = string(R.string.pay_best_value)
                if (freeDays) inviteFreeDay = days
                if (monthPrice > 0 && p.second > 1) {
                    // Savings compare the plan's dollar price with the monthly price times its
                    // months; e.g. r6mPrice 30 with r1mPrice 10 gives 100 - (30/60*100) = 50
                    // percent. toInt truncates the paid percentage before the subtraction. The
                    // check above skips one-month rows and an unset monthly price.
                    val save = 100 - (p.third / (monthPrice * p.second) * 100).toInt()
                    if (save > 0) paySave = string(R.string.pay_save_percent, save)
                }
            }
        }
        if (!hasHalfPrice) return regular
        // Without a promo plan code the code comes from a string resource, and without a positive
        // promo price the regular monthly price is used.
        val code = plan.promoPlan.android.p1mPriceCode.ifEmpty { string(com.ralrofen.common.R.string.google_play_activity_skus) }
        val price = plan.promoPlan.android.r1mPrice.takeIf { it > 0 } ?: plan.regularPlan.android.r1mPrice
        val intro = details.firstOrNull { it.productId == code }?.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.firstOrNull { it.recurrenceMode == 2 }
        val half = row(code, 1, price, details).apply {
            isActivity = true
            topTip = string(R.string.pay_half_price)
            // Without a finite phase, half the dollar price is formatted to two places in the
            // default locale; e.g. 10.0 gives 5.00.
            introductorySumPrice = intro?.formattedPrice ?: "%.2f".format(price / 2)
        }
        return listOf(half) + regular.onEach { it.topTip = "" }
    }

    /** A row priced by the store when it knows [productId], else by [price] (dollars). */
    protected fun row(productId: String, months: Int, price: Double, details: List<ProductDetails>): SkuShowTextBean {
        // The last pricing phase of the first offer is taken as the ongoing price. If the product,
        // offer or phase is missing, the row uses price in USD.
        val phase = details.firstOrNull { it.productId == productId }
            ?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()
        // Micros to currency units: 59,990,000 becomes 59.99.
        val total = phase?.priceAmountMicros?.div(1_000_000.0) ?: price
        val currency = phase?.priceCurrencyCode ?: "USD"
        // Months below 1 count as 1, so a row with 0 months shows its whole price as the monthly
        // price.
        val perMonth = "%.2f".format(total / months.coerceAtLeast(1))
        return SkuShowTextBean(
            productId = productId, month = months, priceCurrencyCode = currency,
            paySumPrice = phase?.formattedPrice ?: "%.2f".format(total),
            payMoPrice = string(R.string.pay_per_month, perMonth, currency),
            payMoPriceMMFormat = string(R.string.pay_per_month, perMonth, currency),
        )
    }

    private fun select(position: Int) {
        // Marks exactly one row; a position outside the list would clear every mark.
        plans.forEachIndexed { i, row -> row.isSelect = i == position }
        planAdapter.notifyDataSetChanged()
    }

    /** Asks Google Play for the chosen product and opens its purchase flow. */
    private fun buy() {
        // Does nothing when no row is selected.
        val plan = plans.firstOrNull { it.isSelect } ?: return
        val client = billingClient ?: BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener { result, purchases -> onPurchases(result, purchases) }.build().also { billingClient = it }
        // Each tap connects and queries the chosen product again; this query does not use the
        // details saved from the plan request.
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    return billingUnavailable()
                }
                val product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(plan.productId).setProductType(BillingClient.ProductType.SUBS).build()
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { _, list ->
                    val details = list.firstOrNull() ?: return@queryProductDetailsAsync billingUnavailable()
                    val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
                    // The first offer's token is set when the product has offers; otherwise no
                    // token is set.
                    details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
                    // The flow is launched through runOnUiThread, as billingUnavailable also does
                    // for its views.
                    runOnUiThread {
                        client.launchBillingFlow(this@PaymentActivity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build())
                    }
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun billingUnavailable() = runOnUiThread {
        tvTip.text = string(R.string.pay_billing_unavailable)
        ToastUtils.textToast(R.string.pay_billing_unavailable)
    }

    /** A finished purchase is sent to the server, which decides whether the user is now paid. */
    private fun onPurchases(result: BillingResult, purchases: List<Purchase>?) {
        // Only BILLING_UNAVAILABLE shows a message; a cancel or any other non-OK code returns
        // without one.
        if (result.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) return billingUnavailable()
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        // Only the first purchase in the update is verified.
        val purchase = purchases?.firstOrNull() ?: return
        // Sends the first product id (empty if there is none), the purchase token and this app's
        // package name.
        ApiService.getApi().verifyPurchase(purchase.products.firstOrNull() ?: "", purchase.purchaseToken, AppUtil.getPackageName())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<Any>(this, {
                // The event is posted and the screen closed only after the profile request
                // finishes; a verify error only shows a toast and leaves the screen open.
                UserManager.getInstance().requestProfileInfo(this) {
                    EventBusHelper.post(PaySuccessEvent())
                    finish()
                }
            }, { ToastUtils.textToast(it.message) }))
    }

    override fun onDestroy() {
        // Ends the connection made by buy; if buy never ran, the client is null and nothing is
        // ended.
        billingClient?.endConnection()
        super.onDestroy()
    }
}
