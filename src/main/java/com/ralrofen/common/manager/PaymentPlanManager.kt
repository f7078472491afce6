/*
 * Keeps one shared payment-plan state for the app: it fetches the plan from the server, counts
 * down the promotion, loads the promo banners and looks up Google Play subscription products.
 * requestPaymentPlanInfo stores the plan, starts a PaymentPlanTimer, fires one loadBanner per
 * banner, then calls connectBilling, which picks product ids from the plan and hands the
 * ProductDetails to the caller's successUnit. Screens observe the MutableLiveData fields, which
 * the plan request, the timer ticks, the banner loads and the billing callback update. The
 * is…Promoing checks read the stored plan and the current user, so they only give meaningful
 * answers after a plan has arrived.
 */
package com.ralrofen.common.manager

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.AppUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PaymentPlanManager {

    companion object {
        /**
         * by lazy is synchronized by default, so concurrent first calls still create a single
         * manager.
         */
        val instance by lazy {
            PaymentPlanManager()
        }

        /**
         * JvmName lets Java callers use instanceOf(), so it does not clash with the getInstance()
         * getter Kotlin generates for instance.
         */
        @JvmName("instanceOf")
        fun getInstance(): PaymentPlanManager = instance
        //支付banner类型 1 顶部条  2 个人中心 3 发现页
        const val PAYMENT_BANNER_TYPE_TOP_BAR = 1
        /**
         * These match the location field of each banner entry and choose which banner LiveData
         * loadBanner updates.
         */
        const val PAYMENT_BANNER_TYPE_PROFILE = 2
        const val PAYMENT_BANNER_TYPE_DISCOVER = 3

        //半价 免费天数 条件支付类型 2 免费天数  3 半价促销
        const val PAYMENT_TYPE_FREE_DAYS = 2
        /**
         * Compared with promo.type: 3 makes isHalfPricePromoing true and 2 makes isBigSavePromoing
         * true.
         */
        const val PAYMENT_TYPE_INTRODUCTORY_PRICING = 3

        //打开支付页面的次数
        const val OPEN_PAYMENT_PAGE_SHOW_HALF_PRICE = 2
    }

    //支付计划信息
    private var paymentPlan: PaymentPlanEntity = PaymentPlanEntity()
    /**
     * Starts with an empty PaymentPlanEntity, so observers get a default plan before any request
     * finishes.
     */
    var paymentPlanLiveData = MutableLiveData(paymentPlan)
    /**
     * Holds the single running countdown so a new plan can cancel it before starting another.
     */
    private var paymentPlanTimer: PaymentPlanTimer? = null
    //是否在半价活动中
    var isInHalfPricePromo = MutableLiveData(false)
    //打开支付页面的次数
    private var openPaymentCount : Int = 0
    /**
     * Starts at 0.
     */
    var openPaymentCountLiveData = MutableLiveData(openPaymentCount)
    /**
     * Replaced on every connectBilling call; earlier clients are not kept here.
     */
    var billingClient: BillingClient? = null
    //当前banner bitmap
    private var topBannerBitmap: Bitmap? = null
    private var profileBannerBitmap: Bitmap? = null
    private var discoverBannerBitmap : Bitmap? = null

    //banner加载结果
    var topBarBannerLoadStatus = MutableLiveData(topBannerBitmap)
    var profileBannerLoadStatus = MutableLiveData(profileBannerBitmap)
    var discoverBannerLoadStatus = MutableLiveData(discoverBannerBitmap)

    /**
     * 请求支付计划信息
     */
    fun requestPaymentPlanInfo(
        owner: LifecycleOwner? = null,
        isPaymentPage: Int = 0,
        successUnit: ((paymentPlanEntity: PaymentPlanEntity, productDetails: List<ProductDetails>) -> Unit)? = null,
        failUnit: (() -> Unit)? = null
    ) {
        // The success lambda below does all the state updates; a failed request only calls
        // failUnit.
        ApiService.getApi().getPaymentPlanInfo(isPaymentPage, AppUtil.getPackageName())
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<PaymentPlanEntity>(
                    owner,
                    {
                        // The plan must be stored before isHalfPricePromoing runs below, because
                        // that check reads this field.
                        paymentPlan = it
                        instance.paymentPlanLiveData.value = paymentPlan
                        if (paymentPlan.promo.remainingTime > 0 && paymentPlan.promo.isPromo == 1) {
                            // Cancel the old timer first; otherwise two timers would both
                            // overwrite remainingTime and push values.
                            paymentPlanTimer?.cancel()
                            // A remainingTime of 90 gives a 90 000 ms timer that ticks once per
                            // second.
                            paymentPlanTimer =
                                PaymentPlanTimer(paymentPlan.promo.remainingTime)
                            paymentPlanTimer?.start()
                        }
                        // Each banner loads independently, and a banner with an unknown location
                        // is fetched but ignored.
                        for (bannerEntity in paymentPlan.promo.banner) {
                            loadBanner(bannerEntity.url, bannerEntity.location)
                        }
                        if (isHalfPricePromoing()) {
                            // During half price only the promo product is queried; otherwise the
                            // resource flag decides between the regular products and an empty
                            // product list.
                            connectBilling(it, successUnit, true, owner)
                        } else {
                            if (R.bool.app_need_open_app_go_payment.boolean__4()) {
                                connectBilling(it, successUnit, false, owner)
                            } else {
                                successUnit?.invoke(it, ArrayList())
                            }
                        }
                    },
                    {
                        // On request failure the stored plan, timer and banners stay as they were.
                        failUnit?.invoke()
                    }
                )
            )
    }

    /**
     * 连接谷歌商店
     * success  成功的方法
     * isHalfPrice 是否请求半价
     */
    private fun connectBilling(
        paymentPlanEntity: PaymentPlanEntity,
        successUnit: ((paymentPlanEntity: PaymentPlanEntity, ProductDetails: List<ProductDetails>) -> Unit)?,
        isHalfPrice: Boolean,
        owner: LifecycleOwner?
    ) {
        // The purchase-update listener discards every update.
        billingClient =
            BillingClient.newBuilder(BaseApplication.gContext).enablePendingPurchases()
                .setListener { _: BillingResult, _: List<Purchase>? -> }
                .build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // A non-OK setup result ends here, so successUnit is not called on this path.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    return
                }
                val strings: MutableList<String> = ArrayList()
                // Half price asks for one id, the promo monthly code or the resource fallback;
                // otherwise the 6-, 3- and 1-month regular codes are added in that order, skipping
                // empty ones.
                if (isHalfPrice) {
                    if (paymentPlanEntity.promoPlan.android.p1mPriceCode.isNotEmpty()) {
                        strings.add(paymentPlan.promoPlan.android.p1mPriceCode)
                    } else {
                        strings.add(R.string.google_play_activity_skus.string())
                    }
                } else {
                    if (paymentPlan.regularPlan.android.p6mPriceCode.isNotEmpty()) {
                        strings.add(paymentPlan.regularPlan.android.p6mPriceCode)
                    }
                    if (paymentPlan.regularPlan.android.p3mPriceCode.isNotEmpty()) {
                        strings.add(paymentPlan.regularPlan.android.p3mPriceCode)
                    }
                    if (paymentPlan.regularPlan.android.p1mPriceCode.isNotEmpty()) {
                        strings.add(paymentPlan.regularPlan.android.p1mPriceCode)
                    }
                }
                val products: MutableList<QueryProductDetailsParams.Product> =
                    ArrayList()
                for (skuWithProduct in strings) {
                    // Every id is queried as a subscription.
                    val product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuWithProduct).setProductType(BillingClient.ProductType.SUBS)
                        .build()
                    products.add(product)
                }
                val productDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                        .setProductList(products).build()
                billingClient?.queryProductDetailsAsync(productDetailsParams) { result: BillingResult, productDetailsList: MutableList<ProductDetails> ->
                    if (isHalfPrice) {
                        for (productDetails in productDetailsList) {
                            // Only the first offer's pricing phases are checked, and a product
                            // qualifies when one of them has recurrenceMode 2.
                            if (productDetails.subscriptionOfferDetails != null && productDetails.subscriptionOfferDetails!!.size > 0) {
                                val offerDetails = productDetails.subscriptionOfferDetails!!
                                val pricingPhaseList = offerDetails[0].pricingPhases.pricingPhaseList
                                val cyclePricingPhaseList =
                                    pricingPhaseList.filter { return@filter it.recurrenceMode == 2 }
                                // Without an owner there is no scope to switch to the main thread,
                                // so the half-price path does not report back.
                                if (cyclePricingPhaseList.isNotEmpty() && owner != null) {
                                    owner.lifecycleScope?.launch(Dispatchers.Main) {
                                        // Set false once a qualifying product is found; LiveData
                                        // must be written on the main thread, hence the Main
                                        // dispatcher.
                                        hasBuyHalfPrice = false
                                        instance.isInHalfPricePromo.value = isHalfPricePromoing()
                                        successUnit?.invoke(paymentPlanEntity, productDetailsList)
                                    }
                                }
                            }
                        }
                    } else {
                        // The regular path passes the list without checking the result code.
                        successUnit?.invoke(paymentPlanEntity, productDetailsList)
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    private fun loadBanner(url: String, type: Int) {
        // Glide delivers these callbacks on the main thread, which the LiveData setters need.
        Glide.with(BaseApplication.gContext).asBitmap().load(url)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    when (type) {
                        PAYMENT_BANNER_TYPE_TOP_BAR -> {
                            topBannerBitmap = resource
                            topBarBannerLoadStatus.value = topBannerBitmap
                        }
                        PAYMENT_BANNER_TYPE_PROFILE -> {
                            profileBannerBitmap = resource
                            profileBannerLoadStatus.value = profileBannerBitmap
                        }
                        PAYMENT_BANNER_TYPE_DISCOVER -> {
                            discoverBannerBitmap = resource
                            discoverBannerLoadStatus.value = discoverBannerBitmap
                        }
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // Handle the situation when the load fails
                    when (type) {
                        // Failure clears only the LiveData; the bitmap field keeps any earlier
                        // image.
                        PAYMENT_BANNER_TYPE_TOP_BAR -> topBarBannerLoadStatus.value = null
                        PAYMENT_BANNER_TYPE_PROFILE -> profileBannerLoadStatus.value = null
                        PAYMENT_BANNER_TYPE_DISCOVER -> discoverBannerLoadStatus.value = null
                    }
                }
            })
    }

    /**
     * 打开半价活动
     */
    fun openHalfPriceActivityBySelf(
        owner: LifecycleOwner? = null,
        successUnit: () -> Unit = {}
    ) {
        // The promo id comes from an integer resource; errors are ignored and successUnit runs
        // only on success.
        ApiService.getApi()
            .openPromoBySelf(R.integer.half_price_promo_id.int_())
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<Any>(
                    owner,
                    { successUnit() },
                    { }
                )
            )
    }

    fun cancelAll() {
        // Observers receive the empty plan, and the timer stops so its ticks no longer overwrite
        // it.
        instance.paymentPlan = PaymentPlanEntity()
        instance.paymentPlanLiveData.value = instance.paymentPlan
        instance.paymentPlanTimer?.cancel()
    }

    /**
     * JvmName gives Java halfPricePromoing() and similar names, since the Kotlin getters would
     * otherwise clash with the functions of the same name.
     */
    val isHalfPricePromoing: Boolean @JvmName("halfPricePromoing") get() = isHalfPricePromoing()
    val isBisexualDayPromoing: Boolean @JvmName("bisexualDayPromoing") get() = isBisexualDayPromoing()
    val isBigSavePromoing: Boolean @JvmName("bigSavePromoing") get() = isBigSavePromoing()

    /**
     * 是否在半价促销中
     */
    fun isHalfPricePromoing(): Boolean {
        // A null user makes member compare as null, so the result is false, as in the other user
        // checks.
        return paymentPlan.promo.remainingTime > 0 && paymentPlan.promo.isPromo == 1 &&
                UserManager.instance.getUser()?.member == 0 && paymentPlan.promo.type == PAYMENT_TYPE_INTRODUCTORY_PRICING
    }

    //是否已购买半价
    private var hasBuyHalfPrice: Boolean = true
    /**
     * Starts true and only becomes false in the half-price billing callback.
     */
    fun hasBuyHalfPrice(): Boolean {
        return hasBuyHalfPrice
    }
    /**
     * 是不是双性日活动中
     */
    fun isBisexualDayPromoing(): Boolean {
        // Unlike the other checks, this ignores remainingTime and isPromo and needs only a promoId
        // match for a user whose member is 0.
        return UserManager.instance.getUser()?.member == 0 && paymentPlan.promo.promoId == R.integer.bisexual_day_promo_id.int_()
    }
    /**
     * 是否大促销中
     */
    fun isBigSavePromoing(): Boolean {
        // Same as the half-price check except that promo.type must be PAYMENT_TYPE_FREE_DAYS.
        return paymentPlan.promo.remainingTime > 0 && paymentPlan.promo.isPromo == 1 &&
                UserManager.instance.getUser()?.member == 0 && paymentPlan.promo.type == PAYMENT_TYPE_FREE_DAYS
    }

    /**
     * 支付倒计时
     */
    private class PaymentPlanTimer(allTime: Int) :
        CountDownTimer(allTime * 1000L, 1000) {

        /**
         * Writes the seconds left back into the shared plan; for example 89 500 ms left becomes
         * 89.
         */
        override fun onTick(millisUntilFinished: Long) {
            instance.paymentPlan.promo.remainingTime = (millisUntilFinished / 1000).toInt()
            instance.paymentPlanLiveData.value = instance.paymentPlan
            // The last tick can arrive with under 1000 ms left, which rounds down to 0 and ends
            // the half-price flag here.
            if (instance.paymentPlan.promo.remainingTime <= 0) {
                instance.isInHalfPricePromo.value = false
            }
        }

        /**
         * Nothing runs at the end, so the final state is whatever the last tick wrote.
         */
        override fun onFinish() {}
    }


}
