/*
 * Shows the signed-in user's latest payment record as label/value rows, plus footer text whose
 * links, renewal hints and expired state depend on the user's gold status, auto-renew flag and
 * subscription type. getPaymentHistory loads the list, createPaymentInfo fills the shared dataList
 * for the adapter, and initFootView then rebuilds every footer view from UserManager's current
 * user. Opening the store subscription page sets isGoToRenewPage, so onResume refreshes the
 * profile before reloading history. EventBus events for payment success, expiry and cancellation
 * trigger the same reload. A floating live-support tab slides in on tap and back out on scroll.
 */
package com.ralrofen.setting.fragment

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.IntentUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PaymentHistoryEntity
import com.ralrofen.common.data.entity.PaymentHistoryListEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CancelSubscriptionEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import com.ralrofen.setting.activity.CancelSubscriptionActivity
import com.ralrofen.setting.adapter.PaymentHistoryAdapter
import java.util.Date
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PaymentHistoryFragment : BaseFragment() {

    /**
     * Latest response, kept so initFootView can read subscribeType; stays null until the first
     * successful load.
     */
    private var paymentHistoryListEntity: PaymentHistoryListEntity? = null
    /**
     * Number of authority entries from AuthorityUtils, formatted into the footer's privileges
     * text.
     */
    private var goldDataListSize = 0
    private lateinit var mAdapter: PaymentHistoryAdapter
    private val rvList: RecyclerView by bind(R.id.rv_list)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val btnUpgrade: Button by bind(R.id.btnUpgrade)
    private val paymentDetailInfo: TextView by bind(R.id.payment_detail_info_content)
    private val paymentDetailHelp: TextView by bind(R.id.payment_detail_info_click)
    private val paymentDetailTop: TextView by bind(R.id.payment_detail_info_top)
    private val paymentDetailBottom: TextView by bind(R.id.payment_detail_info_bottom)
    private val paymentDetailBottomContact: TextView by bind(R.id.payment_detail_info_bottom_1)

    private val lnlExpired: View by bind(R.id.lnlExpired)
    private val tvRenew: View by bind(R.id.tvRenew)
    private val lnlRenew: View by bind(R.id.lnlRenew)
    private val renewOnTips: TextView by bind(R.id.renew_on_tips)
    private val tvRenewTip: TextView by bind(R.id.tv_renew_tip)
    private val tvOpenAutoRenew: TextView by bind(R.id.tvOpenAutoRenew)

    /**
     * Rows shown by the adapter; createPaymentInfo clears and refills it for a single payment
     * entry.
     */
    private val dataList = mutableListOf<Pair<String, String>>()

    /**
     * Set by goToGoogleSubscription and consumed once in onResume, so leaving the fragment for
     * other reasons does not trigger a reload.
     */
    private var isGoToRenewPage = false
    override fun getLayoutResId(): Int {
        return R.layout.frg_setting_payment_history
    }

    /**
     * When returning from the store subscription page, the profile is fetched first and history
     * only in its callback, because initFootView reads the refreshed user's isGold, autoRenew and
     * expiredDate.
     */
    override fun onResume() {
        super.onResume()
        if (isGoToRenewPage) {
            isGoToRenewPage = false
            dataLoading.showLoading()
            UserManager.getInstance().requestProfileInfo(null, false) {
                getPaymentHistory()
            }
        }
    }

    /**
     * The adapter is built over dataList, so later changes to that list are what it displays.
     */
    override fun initView(root: View) {
        goldDataListSize = AuthorityUtils.getAuthorityList(resources).size
        mAdapter = PaymentHistoryAdapter(R.layout.item_history_payment, dataList)
        rvList.layoutManager = LinearLayoutManager(
            activity
        )
        rvList.adapter = mAdapter
        dataLoading.setErrorClickListener { v: View? ->
            getPaymentHistory()
        }

        getPaymentHistory()

        btnUpgrade.click {
            goUpgrade(page = "Settings_Upgrade")
        }

        // Any scroll collapses the live-support tab; autoHideLiveSupport returns at once if it is
        // already collapsed.
        lyMain.setOnScrollChangeListener { _, _, _, _, _ -> autoHideLiveSupport(true) }
        // Posted because tvLiveSupport has no width until layout. The group starts shifted right
        // by the label width plus 10dp, which matches the collapsed state floatLiveSupportVis =
        // true.
        liveSupportGroup.post {
            liveSupportGroup.translationX = tvLiveSupport.width + 10.dp
        }
        initLiveSupport()

        // Event registration pairs with the unregister in onDestroy.
        getRenewInfo()
        EventBusHelper.register(this)
    }

    /**
     * Chooses the renewal hint from remainingDay, with null treated as 0. For 2 to 7 days it shows
     * the day-count message; above 0 up to 1 it shows the "today" message; otherwise the hint is
     * hidden. Example: remainingDay = 5 takes the first branch, and 0 or 8 hides the view. The
     * trailing "renew now" part is a themed clickable span that opens the store subscription page.
     */
    private fun getRenewInfo() {

        val user = UserManager.getInstance().user!!
        val remainingDay = user.remainingDay ?: 0

        val color = color(com.ralrofen.common.R.color.text_theme)

        if (remainingDay in 2..7) {
            tvRenewTip.buildSpannableString {
                addText(
                    string(com.ralrofen.common.R.string.label_renew_tip, UserManager.getInstance().user!!.remainingDay),
                    true
                )

                addText(string(com.ralrofen.common.R.string.label_renew_now_tip), true) {
                    config(color, true, false) {
                        goToGoogleSubscription()
                    }
                }
            }
            tvRenewTip.visible()
        } else if (remainingDay > 0 && remainingDay <= 1) {

            tvRenewTip.buildSpannableString {
                addText(string(com.ralrofen.common.R.string.label_renew_tip_today), true)

                addText(string(com.ralrofen.common.R.string.label_renew_now_tip), true) {
                    config(color, true, false) {
                        goToGoogleSubscription()
                    }
                }
            }
            tvRenewTip.visible()
        } else {
            tvRenewTip.gone()
        }


    }

    /**
     * Shows the loading view, runs the request on IO and delivers the result on the main thread.
     * On success it stores the response. An empty list shows the empty view and shows the upgrade
     * button unless the user is gold, with a null user counted as not gold. Otherwise only the
     * first entry is turned into rows. initFootView runs after either outcome, and a failure shows
     * the error view, whose retry listener calls this method again.
     */
    private fun getPaymentHistory() {
        dataLoading.showLoading()
        ApiService.getApi().getPaymentHistoryList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { paymentHistoryListEntity ->
                this.paymentHistoryListEntity = paymentHistoryListEntity
                if (paymentHistoryListEntity.paymentList.isEmpty()) {
                    dataLoading.showEmptyView()
                    btnUpgrade.visible(!(UserManager.getInstance().user?.isGold ?: false))
                } else {
                    createPaymentInfo(paymentHistoryListEntity.paymentList[0])
                    mAdapter.setList(dataList)
                    dataLoading.showContentView()
                    rvList.visible()
                }
                initFootView()
            }, {
                dataLoading.showErrorView()
            }))
    }

    /**
     * Maps one payment entry to six rows in fixed order: transaction id, username, payment type,
     * amount, payment date and the second timestamp.
     */
    private fun createPaymentInfo(paymentHistoryEntity: PaymentHistoryEntity) {
        val paymentId: String
        val paymentTypeString: String
        var paymentType: String = paymentHistoryEntity.type
        // A transaction id equal to the free-type label, ignoring case, is shown as the bonus
        // label instead of the raw id.
        paymentId = if (string(com.ralrofen.common.R.string.label_payment_type_free)
                .equals(paymentHistoryEntity.transId, ignoreCase = true)
        ) {
            string(com.ralrofen.common.R.string.label_Bonus)
        } else {
            paymentHistoryEntity.transId
        }

        val paymentTypeTemp = paymentType
        // Type codes "4", "8" and "11" display as debit card, "6" as bonus, and any other code
        // uses the server-supplied typeName.
        paymentTypeString = when (paymentTypeTemp) {
            "4", "8", "11" -> {
                paymentType = string(com.ralrofen.common.R.string.label_debit_card)
                paymentType
            }
            "6" -> {
                paymentType = string(com.ralrofen.common.R.string.label_Bonus)
                paymentType
            }
            else -> {
                paymentHistoryEntity.typeName
            }
        }


        val cost: String
        // Type "2" shows a fixed store name. An amount of exactly "0" shows the bonus label.
        // Otherwise amount and currency are joined with no separator, so "9.99" and "USD" become
        // "9.99USD".
        if (paymentHistoryEntity.type == "2") {
            cost = "iTunes"
        } else {
            if (paymentHistoryEntity.amount == "0") {
                cost = string(com.ralrofen.common.R.string.label_Bonus)
            } else {
                cost = paymentHistoryEntity.amount + paymentHistoryEntity.currency
            }
        }
        dataList.clear()
        dataList.add(Pair(string(com.ralrofen.common.R.string.payment_detail_info_lab_sid), paymentId))
        dataList.add(
            Pair(
                string(com.ralrofen.common.R.string.payment_detail_info_lab_un),
                paymentHistoryEntity.username.uppercase()
            )
        )
        dataList.add(
            Pair(
                string(com.ralrofen.common.R.string.payment_detail_info_lab_pt),
                paymentTypeString.uppercase()
            )
        )
        dataList.add(Pair(string(com.ralrofen.common.R.string.payment_detail_info_lab_sr), cost))
        // Timestamps are in seconds and are multiplied by 1000 for Date, which expects
        // milliseconds. For example, 1700000000 becomes 1700000000000.
        dataList.add(
            Pair(
                string(com.ralrofen.common.R.string.payment_detail_info_lab_pd),
                DateUtils.paymentSubscriptionTime(Date(paymentHistoryEntity.paymentDateTsp * 1000L))
            )
        )
        dataList.add(
            Pair(
                string(com.ralrofen.common.R.string.payment_detail_info_lab_nbd),
                DateUtils.paymentSubscriptionTime(Date(paymentHistoryEntity.expiredDateTsp * 1000L))
            )
        )
    }

    /**
     * Link span for the help line: it opens a web page in the browser and draws underlined text in
     * the theme color.
     */
    private val helpClickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://support.google.com/googleplay/answer/2476088?referrer=-1456430140&hl=en")
            )
            activity?.startActivity(intent)
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = color(com.ralrofen.common.R.color.text_theme)
        }
    }

    /**
     * Gold users go to the authority page; everyone else, including a null user, goes to the
     * non-gold page with SHOW_GOLD_PARAM set to true.
     */
    private val privilegesClickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            val userEntity = UserManager.getInstance().user
            if (userEntity?.isGold == true) {
                go("/user/authority")
            } else {
                go("/user/AuthorityForNotGold", argument = {
                    withBoolean("SHOW_GOLD_PARAM", true)
                })
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = color(com.ralrofen.common.R.color.text_theme)
        }
    }

    /**
     * Opens the feedback screen; it is attached only over the literal word "email" in the contact
     * text.
     */
    private val linkSupportEmailClickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            go(
                "/setting/feedback",
                argument = {}
            )
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = color(com.ralrofen.common.R.color.text_theme)
        }
    }

    /**
     * Resolved when the fragment object is created, and matched against the contact text to place
     * the dial span.
     */
    private val phoneNumberFirst = string(com.ralrofen.common.R.string.payment_phone_number_first)
    /**
     * Opens the dialer with the first number prefilled. The text is not underlined and keeps its
     * default color.
     */
    private val phoneNumberSpanFirst: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            startActivity(IntentUtils.getDialIntent(phoneNumberFirst))
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }

    private val phoneNumberSecond = string(com.ralrofen.common.R.string.payment_phone_number_second)
    private val phoneNumberSpanSecond: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            startActivity(IntentUtils.getDialIntent(phoneNumberSecond))
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }

    /**
     * Rebuilds all footer text and visibility. It runs after every history load, so each call must
     * set every view explicitly rather than rely on earlier state.
     */
    private fun initFootView() {
        val appName: String
        // When the app_name resource equals either of two literal names, a fixed display name is
        // used; otherwise the installed app's label is used.
        appName = if (string(com.ralrofen.common.R.string.app_name) == "PS" || string(com.ralrofen.common.R.string.app_name) == "BiCupid") {
            "SuccessfulMatch"
        } else {
            AppUtils.getAppName()
        }
        val subscribeType = paymentHistoryListEntity?.subscribeType ?: ""
        // Case-insensitive, so "Android" also counts. A missing response gives an empty string and
        // the non-android path.
        val isSubscribeTypeAndroid = "android".equals(subscribeType, true)

        if (isSubscribeTypeAndroid) {
            paymentDetailInfo.gone()
        } else {
            paymentDetailInfo.text =
                String.format(string(com.ralrofen.common.R.string.payment_detail_info_view), string(com.ralrofen.common.R.string.app_name))
        }

        tvRenew.click {
            goUpgrade(page = "Settings_Upgrade")
        }

        if (!isSubscribeTypeAndroid) {
            paymentDetailHelp.gone()
        }

        val strTop = getString(com.ralrofen.common.R.string.payment_detail_info_top)
        val spannableStringTop: SpannableString = SpannableString(strTop + " \"" + appName + "\"")
        // The 2 skips the space and opening quote added after strTop. With strTop of length 10,
        // bold covers index 12 up to 12 + appName.length, leaving the closing quote unbolded.
        val start = strTop.length + 2
        spannableStringTop.setSpan(
            StyleSpan(Typeface.BOLD),
            start,
            start + appName.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        paymentDetailTop.text = spannableStringTop

        val str1 = getString(com.ralrofen.common.R.string.payment_detail_info_click)
        val spannableString1 = SpannableString(str1)
        spannableString1.setSpan(
            helpClickableSpan,
            0,
            str1.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        paymentDetailHelp.text = spannableString1
        // LinkMovementMethod is what makes the ClickableSpan respond to taps. The transparent
        // highlight stops the tapped span from flashing a background.
        paymentDetailHelp.movementMethod = LinkMovementMethod.getInstance()
        paymentDetailHelp.highlightColor = Color.TRANSPARENT

        paymentDetailBottom.text = java.lang.String.format(
            paymentDetailBottom.text.toString(),
            goldDataListSize.toString()
        )

        // The contact text is read from the view's current content. Links are added only if the
        // literal "email" appears. Each phone span covers the first occurrence of its number, and
        // phone spans are checked only inside that condition.
        val paymentDetailBottomContactStr = paymentDetailBottomContact.text.toString()
        val spannableString =
            SpannableString(paymentDetailBottomContactStr)
        val emailStartString = "email"
        val indexEmailStart =
            spannableString.indexOf(emailStartString)
        if (indexEmailStart >= 0) {
            spannableString.setSpan(
                linkSupportEmailClickableSpan,
                indexEmailStart,
                indexEmailStart + emailStartString.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            if (spannableString.contains(phoneNumberFirst)) {
                spannableString.setSpan(
                    phoneNumberSpanFirst,
                    spannableString.indexOf(
                        phoneNumberFirst
                    ),
                    spannableString.indexOf(
                        phoneNumberFirst
                    ) + phoneNumberFirst.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            if (spannableString.contains(phoneNumberSecond)) {
                spannableString.setSpan(
                    phoneNumberSpanSecond,
                    spannableString.indexOf(
                        phoneNumberSecond
                    ),
                    spannableString.indexOf(
                        phoneNumberSecond
                    ) + phoneNumberSecond.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
        }
        paymentDetailBottomContact.movementMethod = LinkMovementMethod.getInstance()
        paymentDetailBottomContact.text = spannableString

        // The bottom text is shown when the user is gold or null and hidden only when isGold is
        // false.
        if (UserManager.getInstance().user?.isGold != false) {
            paymentDetailBottom.visible()
        } else {
            paymentDetailBottom.gone()
        }

        // The second part is a themed clickable span that opens CancelSubscriptionActivity through
        // goToManageSubscription.
        renewOnTips.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.payment_detail_info_renew_on_tips), true)

            addText(string(com.ralrofen.common.R.string.payment_detail_info_renew_on_tips2), true) {
                config(color(com.ralrofen.common.R.color.text_theme), true, false) {
                    goToManageSubscription()
                }
            }
        }

        // Expired state: a known non-gold user whose expiredDate is above 0. It swaps the renew
        // and info blocks for the expired block.
        if (UserManager.getInstance().user?.isGold == false
            && UserManager.getInstance().user != null && UserManager.getInstance().user!!.expiredDate > 0L) {
            lnlRenew.gone()
            renewOnTips.gone()
            lnlExpired.visible()
            paymentDetailInfo.gone()
            paymentDetailHelp.gone()
            paymentDetailTop.gone()
        } else {
            // autoRenew equal to 1 shows the "renews on" tip. Any other value shows the renew
            // prompt with the auto-renew-off bottom text.
            if (UserManager.getInstance().user?.autoRenew == 1) {
                paymentDetailBottom.setText(
                    string(
                        com.ralrofen.common.R.string.payment_detail_info_bottom_1,
                        goldDataListSize.toString()
                    )
                )
                lnlRenew.gone()
                renewOnTips.visible()
                lnlExpired.gone()
            } else {
                paymentDetailBottom.setText(
                    string(
                        com.ralrofen.common.R.string.payment_detail_info_bottom_1_auto_renew_off,
                        goldDataListSize.toString()
                    )
                )
                lnlRenew.visible()
                renewOnTips.gone()
                lnlExpired.gone()
            }
            paymentDetailHelp.visible()
            paymentDetailTop.visible()

            // Finds the authority-count phrase inside the bottom text just set, and makes that
            // substring open the privileges span.
            val spanText =
                string(com.ralrofen.common.R.string.payment_history_authority_count, goldDataListSize.toString())
            val strBottom = paymentDetailBottom.text
            val spannableBottom = SpannableString(strBottom)
            val startIndex: Int = strBottom.indexOf(spanText)
            spannableBottom.setSpan(
                privilegesClickableSpan,
                startIndex,
                startIndex + spanText.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            paymentDetailBottom.text = spannableBottom
            paymentDetailBottom.movementMethod = LinkMovementMethod.getInstance()
            paymentDetailBottom.highlightColor = Color.TRANSPARENT
        }

        // For non-android subscriptions, this final step hides both renew entries whatever the
        // branch above chose.
        if (!isSubscribeTypeAndroid) {
            lnlRenew.gone()
            renewOnTips.gone()
        }

        tvOpenAutoRenew.click {
            goToGoogleSubscription()
        }
    }


    /**
     * Opens the store subscription URL from resources. The flag is set afterwards so onResume
     * reloads the profile and history when the user returns.
     */
    fun goToGoogleSubscription() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(string(com.ralrofen.common.R.string.label_play_store_subscription_url))
        startActivity(intent)
        isGoToRenewPage = true
    }

    /**
     * Does nothing if the fragment is not attached to an activity.
     */
    fun goToManageSubscription() {
        activity?.let {
            val intent = Intent(it, CancelSubscriptionActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Delivered on the main thread because it touches views. It hides the upgrade button and
     * reloads history.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        btnUpgrade.visible(false)
        getPaymentHistory()
    }

    /**
     * Only an event with expired set to true shows the upgrade button and reloads; other expiry
     * events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        if (event.expired) {
            btnUpgrade.visible(true)
            getPaymentHistory()
        }
    }

    /**
     * The profile is refreshed before history so the footer reflects the cancelled auto-renew
     * state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun cancelSubscriptionEvent(event: CancelSubscriptionEvent) {
        dataLoading.showLoading()
        UserManager.getInstance().requestProfileInfo(null, false) {
            getPaymentHistory()
        }
    }

    private val lyMain: ScrollView by bind(R.id.scrollView)
    private val liveSupportGroup: LinearLayout by bind(R.id.llLiveSupport)
    private val tvLiveSupport: TextView by bind(R.id.tvLiveSupport)
    /**
     * True means the tab is collapsed, shifted right by the label width plus 10dp. False means it
     * is slid fully in.
     */
    private var floatLiveSupportVis = true

    /**
     * Expanding (isHide false) animates translationX from the collapsed width to 0 and clears the
     * flag. Collapsing returns early if already collapsed; otherwise it sets the flag and animates
     * 0 to width. Each animation lasts 500 ms.
     */
    private fun autoHideLiveSupport(isHide: Boolean) {
        if (isHide && floatLiveSupportVis) {
            return
        }
        val width = tvLiveSupport.width + 10.dp
        val liveSupportGroupRange =
            if (!isHide) {
                floatLiveSupportVis = false
                Pair(width, 0f)
            } else {
                if (floatLiveSupportVis) {
                    return
                } else {
                    floatLiveSupportVis = true
                    Pair(0f, width)
                }
            }
        val valueAnimator = ValueAnimator.ofFloat(liveSupportGroupRange.first, liveSupportGroupRange.second)
        valueAnimator.duration = 500
        valueAnimator.addUpdateListener {
            val x = it.animatedValue as Float
            liveSupportGroup.translationX = x //平移动画
        }
        valueAnimator.start()
    }

    /**
     * The tab is hidden unless the new_live_support bool resource is true and a user is logged in.
     */
    private fun initLiveSupport() {
        val isCanntouch = boolean(com.ralrofen.common.R.bool.new_live_support)
        if (!isCanntouch || !UserManager.getInstance().isLogin) {
            liveSupportGroup.gone()
            return
        }
        liveSupportGroup.visible()
        liveSupportGroup.click {
            // The first tap on a collapsed tab only expands it; a later tap acts on it.
            if (floatLiveSupportVis) {
                autoHideLiveSupport(false)
                return@click
            }
            val userEntity = UserManager.getInstance().user!!
            val isFreeLiveSupportForMe = boolean(com.ralrofen.common.R.bool.free_live_support)
            // Only non-gold users without free live support whose expiredDate passes
            // DateUtils.isTimestampWeekOld get the dialog, with a null user date treated as 0.
            // Everyone else opens the chat page. Each path logs its own analytics event.
            if (!userEntity.isGold
                && !isFreeLiveSupportForMe
                && DateUtils.isTimestampWeekOld(UserManager.getInstance().user?.expiredDate ?: 0L)
            ) {
                AnalysisHelper.logEvent("live_support_feedback_guest_click")
                showDialog()
            } else {
                go("/liveChat/chatPage")
                AnalysisHelper.logEvent("live_support_feedback_gold_click")
            }
        }
    }

    private fun showDialog() {
        CustomAlertDialog.showLiveSupportDialog(requireActivity()).show()
    }

    /**
     * Unregisters before the superclass teardown, so events are no longer delivered to this
     * fragment once it is destroyed.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
