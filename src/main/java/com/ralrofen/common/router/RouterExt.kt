package com.ralrofen.common.router

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavigationCallback
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.GuideMobileDialog
import com.ralrofen.common.manager.AppStatusManager
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * Returns what ARouter's navigation() returns, or "" when that is null, so callers always get a
 * non-null Any.
 */
fun go(
    path: String, context: Context? = null,
    onArrival: () -> Unit = { },
    param: (Postcard.() -> Unit)? = { },
    // another name for [param]
    callBack: (Postcard.() -> Unit)? = null,
    // and postBlock, bundleBuilder
    postBlock: (Postcard.() -> Unit)? = null, bundleBuilder: (Postcard.() -> Unit)? = null,
    // and another
    callback: (Postcard.() -> Unit)? = null,
    // and builder (the angel fund)
    builder: (Postcard.() -> Unit)? = null
): Any = ARouter.getInstance().build(path).with {
    param?.invoke(this)
    callBack?.invoke(this)
    postBlock?.invoke(this)
    bundleBuilder?.invoke(this)
    callback?.invoke(this)
    builder?.invoke(this)
}.navigation(context, object : NavigationCallback {
    override fun onFound(postcard: Postcard?) {
    }

    override fun onLost(postcard: Postcard?) {
    }

    override fun onArrival(postcard: Postcard?) = onArrival()

    override fun onInterrupt(postcard: Postcard?) {
    }
}) ?: ""

/**
 * This overload passes requestCode so the result returns to the given Activity; unlike the other
 * overload, a null navigation result is returned as is.
 */
fun go(
    path: String,
    context: Activity? = null,
    requestCode: Int,
    onArrival: () -> Unit = { },
    param: (Postcard.() -> Unit)? = { },
    // another name for [param]
    callBack: (Postcard.() -> Unit)? = null,
    // and another
    builder: (Postcard.() -> Unit)? = null
): Any = ARouter.getInstance().build(path).with {
    param?.invoke(this)
    callBack?.invoke(this)
    builder?.invoke(this)
}.navigation(context, requestCode, object : NavigationCallback {
    override fun onFound(postcard: Postcard?) {
    }

    override fun onLost(postcard: Postcard?) {
    }

    override fun onArrival(postcard: Postcard?) = onArrival()

    override fun onInterrupt(postcard: Postcard?) {
    }
})


/** [go] with the extras added by [argument]. */
fun go(path: String, argument: Postcard.() -> Unit): Any = go(path, param = argument)

/** [go] with the extras added by [consumer], which gets the postcard as its argument. */
fun go(path: String, consumer: (Postcard) -> Unit, context: Context? = null): Any =
    go(path, context, param = { consumer(this) })

/** [go] with the extras added by [paramsBuilder], which gets the postcard as its argument. */
fun go(path: String, paramsBuilder: (Postcard) -> Unit, vararg none: Unit): Any = go(path, param = { paramsBuilder(this) })

/** [go] with the extras added by [consumer] (which gets the postcard as its argument); with a [requestCode], for a result to [context]. */
fun go(path: String, context: Context?, requestCode: Int?, consumer: ((Postcard) -> Unit)?): Any =
    if (requestCode != null && context is Activity) go(path, context, requestCode, param = { consumer?.invoke(this) })
    else go(path, context, param = { consumer?.invoke(this) })

/** [goProfile] of [userId] (named only) opened from the page [fromPage]. */
fun goProfile(vararg none: Long, userId: String?, fromPage: String = "") = goProfile(userId = userId, pageFrom = fromPage)

/** [goProfile] of [userId] (named only) opened from the page [openFrom]. */
fun goProfile(vararg none: Short, userId: String?, openFrom: String) = goProfile(userId = userId, pageFrom = openFrom)

/** [goProfile] of the user [profileId], opened from [from]; [deviceIndex] names the entry point for analytics. */
fun goProfile(profileId: String, from: String, deviceIndex: Int = -1) = goProfile(userId = profileId, pageFrom = from)

/**
 * Runs the block on the same postcard and returns it, so extras can be added inline in a build()
 * chain.
 */
fun Postcard.with(func: Postcard.() -> Unit): Postcard {
    func(this)
    return this
}

/** The same, started from this fragment. */
@JvmName("fragmentNavigationFrom")
fun Fragment.fragmentNavigation(postcard: Postcard, requestCode: Int) = fragmentNavigation(this, postcard, requestCode)

fun fragmentNavigation(fragment: Fragment, postcard: Postcard, requestCode: Int) {
    // Fills in destination and extras from the route table; without this step destination is still
    // unset when the Intent is built below.
    LogisticsCenter.completion(postcard)
    val intent = Intent(fragment.activity, postcard.destination)
    intent.putExtras(postcard.extras)
    // Started from the fragment so the result goes to the fragment's onActivityResult.
    fragment.startActivityForResult(intent, requestCode)
}

/** Opens the profile of [uid] (or [userId]); [source] is where it was opened from. */
fun goProfile(uid: String? = null, source: String, userId: String? = null) = goProfile(userId = uid ?: userId, pageFrom = source)

/** The names the STD answers give: [userId], opened [from] that page. */
@JvmName("goProfileOfUser")
fun goProfile(userId: String?, from: String, vararg none: Unit) = goProfile(userId = userId, pageFrom = from)

/** The names the moment and fun-event comment lists give: [tag] / [from] the page opened from, [needHidden] / [needShowPrivate] the hidden flag. */
fun goProfile(userId: String?, tag: String, needHidden: Boolean, context: Context?) =
    goProfile(userId = userId, pageFrom = tag, isHidden = needHidden, context = context)

/** The names the short-video feed gives: [source] the page opened from, [canHidden] the hidden flag. */
@JvmName("goProfileFromVideo")
fun goProfile(userId: String?, source: String, canHidden: Boolean, context: Context?, vararg none: Unit) =
    goProfile(userId = userId, pageFrom = source, isHidden = canHidden, context = context)

/** The names the short-video comments give: [userIdFrom] the user, [hiddenForbidden] the hidden flag. */
@JvmName("goProfileFromVideoComment")
fun goProfile(userIdFrom: String?, from: String, hiddenForbidden: Boolean, context: Context?, vararg none: Any) =
    goProfile(userId = userIdFrom, pageFrom = from, isHidden = hiddenForbidden, context = context)

fun goProfile(uid: String?, pageFrom: String? = null, from: String? = null, needHidden: Boolean = false, needShowPrivate: Boolean = false, context: Context? = null) =
    goProfile(userId = uid, pageFrom = pageFrom ?: from.orEmpty(), isHidden = needHidden || needShowPrivate, context = context)

/** The names the STD story screens give (named only): [userId], opened from [source] / [fromPage] / [from], hidden if [needHidden] / [block] / [isHidden]. */
@JvmName("goProfileOfStory")
fun goProfile(vararg none: Char, userId: String?, source: String? = null, fromPage: String? = null, from: String? = null,
              needHidden: Boolean = false, block: Boolean = false, isHidden: Boolean = false, context: Context? = null) =
    goProfile(userId = userId, pageFrom = source ?: fromPage ?: from.orEmpty(), isHidden = needHidden || block || isHidden, context = context)

/** [goProfile] given all ten arguments in order, [onArrival] possibly null (the treatment stories'). */
@JvmName("goProfileAllArguments")
fun goProfile(listUserEntity: ListUserEntity?, userId: String?, index: Int, onArrival: (() -> Unit)?, pageFrom: String, jumpToAlbum: Int,
              showRateUs: Boolean?, showGoSearch: Boolean, isHidden: Boolean, context: Context?) =
    goProfile(listUserEntity, userId, index, onArrival ?: { }, pageFrom, jumpToAlbum, showRateUs, showGoSearch, isHidden, context)

/** [goProfile] given every argument in order, [onArrival] possibly null (the drift bottle's). */
fun goProfile(listUserEntity: ListUserEntity?, userId: String?, index: Int, onArrival: (() -> Unit)?, pageFrom: String,
              jumpToAlbum: Int, showRateUs: Boolean?, showGoSearch: Boolean) =
    goProfile(listUserEntity, userId, index, onArrival ?: { }, pageFrom, jumpToAlbum, showRateUs, showGoSearch, false, null)

/**
 * @param context 显示隐藏提示弹窗时需要传
 */
fun goProfile(
    listUserEntity: ListUserEntity? = null, userId: String? = null,
    index: Int = -1,
    onArrival: () -> Unit = { }, pageFrom: String,
    jumpToAlbum: Int = -1,
    showRateUs: Boolean? = null, showGoSearch: Boolean = true,
    isHidden: Boolean = false,
    context: Context? = null) {
    val targetUserId = listUserEntity?.userId ?: userId
    // The signed-in user's own id opens the edit page instead of the profile; a null id never
    // matches.
    if (targetUserId != null && targetUserId == UserManager.getInstance().user?.userId) {
        go("/user/editProfile", param = {
            this.withBoolean("key_tab_edit", false)
            this.withBoolean("allow_direct_back", true)
        })
    } else {
        if (isHidden) {
            // 隐藏用户最多提示3次
            var num = SharedPreferenceUtil.get("KEY_CLICK_HIDDEN(user_id)", 0)
            if (num < 3) {
                // The count goes up even when context is null and no dialog is shown.
                num += 1
                SharedPreferenceUtil.put("KEY_CLICK_HIDDEN(user_id)", num)
                context?.apply {
                    CustomAlertDialog(this,
                        content = string(R.string.hidden_hint),
                        rightBtnColor = R.color.text_theme,
                        rightText = string(R.string.label_ok),
                        canceledOutSide = false,
                        rightAction = { }
                    ).show()
                }
            }
        } else {
            // Only reached for users that are not hidden; a hidden user never opens a profile
            // here.
            go(
                    "/profile/userProfile", onArrival = onArrival,
                    param = @Suppress("UsePropertyAccessSyntax") {
                        listUserEntity?.apply {
                            this@go.withString("profile_list_user_entity", JsonUtil.toJson(listUserEntity))
                        }
                        userId?.apply {
                            this@go.withString("profile_user_id", userId)
                        }
                        // -1 means no list position, so the extra is left out.
                        if (index != -1) {
                            // 第几个列表项
                            this@go.withInt("profile_in_list_index", index)
                        }
                        this@go.withString("Page_from", pageFrom)
                        this@go.withInt("jumpToAlbum", jumpToAlbum)
                        // Added only when non-null, so the receiver can tell "not given" apart
                        // from false.
                        showRateUs?.apply { this@go.withBoolean("showRateUs", this) }
                        this@go.withBoolean("showGoSearch", showGoSearch)
                    })
        }
    }
}

/** [goUpgrade] from the page named [page] (it is the payment page's open-from). */
fun goUpgrade(page: String) = goUpgrade(openFrom = page)

fun goUpgrade(
    bannerType: String? = null,
    userGender: Int = -1,
    userAvatar: String = "",
    openFrom: String = "User_Profile_Page_View",
    isSupport: Boolean = false,
    selectProductIndex: Int = -1,
    onArrival: () -> Unit = { },
    eventName: String? = null,
    // the privacy option that asked for the upgrade (e.g. "HIDE_FROM_ALL")
    hideType: String? = null,
    // another name callers give openFrom
    source: String? = null,
    // and statsFromPage
    statsFromPage: String? = null,
    // and from, fromLabel
    from: String? = null, fromLabel: String? = null,
    // and analysisSource, campaign; callback = onArrival; upgradeDismissFun: the profile's action for closing the plans unbought
    analysisSource: String? = null, campaign: String? = null, callback: (() -> Unit)? = null, upgradeDismissFun: (() -> Unit)? = null) {
    if (analysisSource != null) return goUpgrade(bannerType, userGender, userAvatar, analysisSource, isSupport, selectProductIndex, onArrival, eventName, hideType, callback = callback)
    if (campaign != null) return goUpgrade(bannerType, userGender, userAvatar, campaign, isSupport, selectProductIndex, onArrival, eventName, hideType, callback = callback)
    if (callback != null) return goUpgrade(bannerType, userGender, userAvatar, openFrom, isSupport, selectProductIndex, callback, eventName, hideType,
        source = source, statsFromPage = statsFromPage, from = from, fromLabel = fromLabel)
    if (fromLabel != null) return goUpgrade(bannerType, userGender, userAvatar, fromLabel, isSupport, selectProductIndex, onArrival, eventName, hideType)
    if (from != null) return goUpgrade(bannerType, userGender, userAvatar, from, isSupport, selectProductIndex, onArrival, eventName, hideType)
    if (source != null) return goUpgrade(bannerType, userGender, userAvatar, source, isSupport, selectProductIndex, onArrival, eventName, hideType)
    if (statsFromPage != null) return goUpgrade(bannerType, userGender, userAvatar, statsFromPage, isSupport, selectProductIndex, onArrival, eventName, hideType)
    // eventName: an analytics event logged for the tap that asked for the payment page.
    eventName?.let { com.ralrofen.common.analysis.AnalysisHelper.logEvent(it) }
    // When disableStatus or downStatus is 1, payment never opens; the dialog appears only if a
    // current activity exists.
    if (AppStatusManager.getInstance().appStatusLiveData.value?.disableStatus == 1 || AppStatusManager.getInstance().appStatusLiveData.value?.downStatus == 1) {
        ActivityStackManager.getInstance().currentActivity()?.let { activity ->
            GuideMobileDialog(activity).show()
        }
        return
    }

    val paymentPlanEntity = PaymentPlanManager.getInstance().paymentPlanLiveData.value
    val promoEntity = paymentPlanEntity?.promo

    // A matching promo id takes priority over the type 2 promo check below.
    val isBisexualDay = paymentPlanEntity != null && promoEntity != null && promoEntity.promoId == int_(R.integer.bisexual_day_promo_id)

    when {
        isBisexualDay -> {
            go("/payment/BisexualDayActivity", onArrival = onArrival, param = {
                withString("PAYMENT_OPEN_FROM", openFrom)
            })
        }
        paymentPlanEntity != null && promoEntity != null && promoEntity.type == 2 -> {
            go("/payment/BigSavePaymentActivity", onArrival = onArrival, param = {
                withString("PAYMENT_OPEN_FROM", openFrom)
            })
        }
        else -> {
            // A resource flag picks which payment page opens.
            go(if (boolean__4(R.bool.payment_have_year_item)) "/payment/mmPaymentActivity" else "/payment/paymentActivity", onArrival = onArrival, param = {
                bannerType?.apply {
                    this@go.withString("PAYMENT_BANNER_TYPE", bannerType)
                }
                this@go.withInt("PAYMENT_BANNER_USER_GENDER", userGender)
                this@go.withString("PAYMENT_BANNER_USER_AVATAR", userAvatar)
                this@go.withString("PAYMENT_OPEN_FROM", openFrom)
                this@go.withBoolean("PAYMENT_BANNER_IS_SUPPORT", isSupport)

                if (PaymentPlanManager.getInstance().isHalfPricePromoing() && !PaymentPlanManager.getInstance().hasBuyHalfPrice()) {
                    this@go.withString("PAYMENT_ACTIVITY", "PAYMENT_ACTIVITY_HAS_HALF_PRICE")
                } else {
                    this@go.withString("PAYMENT_ACTIVITY", "PAYMENT_ACTIVITY_NORMAL")
                }
                this@go.withInt("PAYMENT_ITEM_CURRENT_SELECT_INDEX", selectProductIndex)
            })
        }
    }
}

/**
 * 跳转手机浏览器
 */
/** [jumpPhoneBrowser] from this context. */
@JvmName("jumpPhoneBrowserFrom")
fun Context.jumpPhoneBrowser(url: String, title: String = "") = jumpPhoneBrowser(this, url, title)

fun jumpPhoneBrowser(context: Context, url: String, title: String = "") {
    val intent = Intent()
    intent.setData(Uri.parse(url))
    intent.setAction("android.intent.action.VIEW")
    // If no app handles ACTION_VIEW, the URL opens in the in-app web page; title is used only
    // there.
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        go("/setting/web_page", param = {
            withString("web_title", title)
            withString("web_url", url)
        })
    }
}

fun goPlayVideo(videoEntity: ProfileVideoEntity? = null, userId: String? = null, videoUri: String? = null, coverUri: String? = null,
    // other names callers give videoUri
    url: String? = null, localUrl: String? = null, videoPath: String? = null) {
    if (videoUri == null && (url ?: localUrl ?: videoPath) != null) return goPlayVideo(videoEntity, userId, url ?: localUrl ?: videoPath, coverUri)
    // Without an entity or a URI nothing is opened; the error is only logged.
    if (videoEntity == null && videoUri == null) {
        Flog.e("videoEntity和videoUri至少传一个")
        return
    }
    // A given entity takes priority; otherwise one is built from the URIs, with "" for a missing
    // cover.
    go("/common/playVideo", param = {
        (videoEntity ?: ProfileVideoEntity(mediaFileUrl = videoUri ?: "",
                mediaThumbnailFileUrl = coverUri ?: "")).let { videoEntity ->
            withString("PARAM_VIDEO_ENTITY", JsonUtil.toJson(videoEntity))
        }
        userId?.apply {
            withString("PARAM_USER_ID", this)
        }
    })
}
