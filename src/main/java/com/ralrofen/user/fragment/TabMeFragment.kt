/*
 * Builds the "me" tab and keeps it current: profile header, badges, profile-completion ring, boost
 * status, upgrade banners, payment and renewal rows, and the entries that route to settings,
 * photos, feedback and other pages. initView fills resource arrays, starts the network requests,
 * and registers the LiveData observers and the EventBus subscription. The profile response stores
 * the user in UserManager and in userInfo, then calls loadView, which redraws most sections. Later
 * changes arrive as LiveData updates from the managers or as EventBus events; these usually copy
 * the cached user back into userInfo before redrawing. Several one-time hints and dialogs are
 * gated by SharedPreferenceUtil keys, some of them scoped by user id.
 */
package com.ralrofen.user.fragment

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AppStatusEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.dialog.FeedbackDialog
import com.ralrofen.common.dialog.GetPrideMonthSuccessPopWindow
import com.ralrofen.common.dialog.GuideMobileDialog
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.ChangeGenderEvent
import com.ralrofen.common.event.EditPhotoEvent
import com.ralrofen.common.event.GoToRenewPageEvent
import com.ralrofen.common.event.LightUpPrideMonthEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.ProfileHideChangeEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateBoostEvent
import com.ralrofen.common.event.UpdatePhotoListEvent
import com.ralrofen.common.event.UpdateProfileScoreEvent
import com.ralrofen.common.event.UpdateStuffProfileEvent
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.AppStatusManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.manager.NotificationManager
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.ResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.userNeedShowQualitySingleIcon
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.common.view.BadgeView
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.common.widget.ShadowLayout
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.MeUpgradeBannerAdapter
import com.ralrofen.user.adapter.MySocialMediaBadgesAdapter
import com.ralrofen.user.dialog.PaymentRenewDialog
import com.ralrofen.user.dialog.VipConciergeDialog
import com.ralrofen.user.model.MeUpgradeBannerBean
import com.ralrofen.user.view.MeUpgradeBanner
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnPageChangeListener
import com.alibaba.android.arouter.facade.annotation.Route

import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import com.ralrofen.common.R as CommonR

/**
 * Fragment registered under the router path "/user/meTab". Most of its work starts in initView,
 * and the view bindings below resolve against the fragment_me layout.
 */
@Route(path = "/user/meTab")
class TabMeFragment : BaseFragment() {

    /**
     * Profile shown on this tab. It is assigned from the profile response, or from the cached
     * UserManager user on error and on events, and nearly every render method and click handler
     * reads it. Because it is lateinit, a reader that runs before the first assignment throws,
     * which is why onResume checks isInitialized first.
     */
    internal lateinit var userInfo: UserEntity
    /**
     * Countdown label inside the first boost flipper page. It stays null until initBoostFlipper
     * inflates that page, so boost updates write to it with ?. and skip it until then.
     */
    private var tvBoostTime: TextView? = null
    /**
     * Switches between the loading, content and error states around the profile request.
     */
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val ivCancelTip: ImageView by bind(R.id.cancelTip)
    private val groupTip: Group by bind(R.id.group_tip)
    private val socialGroup: Group by bind(R.id.social_group)
    private val ivAvatar: ImageView by bind(R.id.iv_avatar)
    private val tvUserName: TextView by bind(R.id.tvUsername)

    private val upgradeBanner: MeUpgradeBanner by bind(R.id.upgradeBanner)
    private val upgradeBannerLayer: Layer by bind(R.id.upgradeBannerLayer)
    private val lnlMyPremium: LinearLayout by bind(R.id.lnlMyPremium)
    private val circleIndicator: CircleIndicator by bind(R.id.circle_indicator)
    private val cpvProgress: CircleProgressView by bind(R.id.cpv_percentage)
    private val tvBookmark: TextView by bind(R.id.tvBookmark)
    private val lnlBlogAndMoment: LinearLayout by bind(R.id.lnlBlogAndMoment)
    private val tvBlogAndMoment: TextView by bind(R.id.tvBlogAndMoment)
    private val lnlBoost: ConstraintLayout by bind(R.id.lnlBoost)
    private val lnlDatingGallery: LinearLayout by bind(R.id.lnlDatingGallery)
    private val lnlFeedback: LinearLayout by bind(R.id.lnlFeedback)
    private val feedbackTitle: TextView by bind(R.id.feedbackName)
    private val lnlFeedbackBonus: LinearLayout by bind(R.id.lnlFeedbackBonus)
    private val lnlBookmark: ConstraintLayout by bind(R.id.lnlBookmark)
    private val tvBoostLeftTime: TextView by bind(R.id.tvBoostLeftTime)
    private val ivBoostArrow: ImageView by bind(R.id.ivBoostArrow)
    private val tvCoins: TextView by bind(R.id.tvCoins)
    private val tvGold: TextView by bind(R.id.tvGold)
    private val ivVerify: ImageView by bind(R.id.ivVerify)
    private val ivInnovator: ImageView by bind(R.id.ivInovator)
    private val tvVerifyIncome: TextView by bind(R.id.tvVerifyIncome)
    private val ivLgbt: ImageView by bind(R.id.ivLgbt)
    private val tvVerifyMultimillionaire: TextView by bind(R.id.tvVerifyMultimillionaire)
    private val tvQualitySingle: TextView by bind(R.id.tvQualitySingle)
    private val tvPhotoRedPoint: BadgeView by bind(R.id.tv_photo_red_point)

    /**
     * Strip that offers to unhide the profile. checkProfileHide and loadAvatarLayer set its
     * visibility, and a successful privacy request hides it.
     */
    val unHideProfileLayer: Layer by bind(R.id.unhideProfileLayer)
    private val tvPartiallyHide: TextView by bind(R.id.tv_partially_hide)
    private val tvLiveSupportUpgrade: TextView by bind(R.id.tv_live_support_upgrade)
    private val cpvBoostTime: CircleProgressView by bind(R.id.cpv_time)
    private val lnlVIP: View by bind(R.id.lnlVIP)
    private val lnlCoins: View by bind(R.id.lnlCoins)
    private val ivHideProfileBg: View by bind(R.id.ivHideProfileBg)
    private val tvHideProfile: TextView by bind(R.id.tvHideProfile)

    private val tvBoostTip: TextView by bind(R.id.tvBoostTip)
    private val tvBoostLeft: TextView by bind(R.id.tvBoostLeft)
    private val boostTimeLayer: Layer by bind(R.id.boostTimeLayer)
    private val vfBoost: ViewFlipper by bind(R.id.vfBoost)

    private val lnlUpdatePayment: View by bind(R.id.lnlUpdatePayment)
    private val tvBannerUpgrade: TextView by bind(R.id.tvBannerUpgrade)

    private val lnlRestore: View by bind(R.id.lnlRestore)
    private val restoreTips: TextView by bind(R.id.restoreTips)

    private val flBisexualDay: View by bind(R.id.flBisexualDay)

    private val lnlBigSave: View by bind(R.id.lnlBigSave)
    private val tvSaveBigOffer: TextView by bind(R.id.tvSaveBigOffer)
    private val tvDayPrice: TextView by bind(R.id.tvDayPrice)

    private val tvAvatarPending: TextView by bind(R.id.tv_pending)
    private val tvSetting: TextView by bind(R.id.tvSetting)
    private val tvAddPhoto: TextView by bind(R.id.tvAddPhoto)
    private val tvEditProfile: TextView by bind(R.id.tvEditProfile)
    private val goPhotoAlbum: ShadowLayout by bind(R.id.go_photo_album)
    private val lnlSelfTopicRoom: LinearLayout by bind(R.id.lnlSelfTopicRoom)

    private val llContent: LinearLayout by bind(R.id.ll_content)
    private val tvMyPremium: TextView by bind(R.id.tvMyPremium)
    private val tvProfilePercentage: CustomUnderlineTextView by bind(R.id.tv_profile_percentage)
    private val barrier: Barrier by bind(R.id.barrier)

    /**
     * Pages of the upgrade banner. initPaymentBanner rebuilds this list, and the payment-plan
     * observer edits it in place by inserting or removing the type 4 entry at index 0. The list is
     * passed to MeUpgradeBannerAdapter, and the observer notifies the adapter after each change.
     */
    val profileUpgradeBeanList = mutableListOf<MeUpgradeBannerBean>()
    private val lnlConsultAdvisor by bind<LinearLayout>(R.id.lnlConsultAdvisor)
    private val tvConsultAdvisor by bind<TextView>(R.id.tvConsultAdvisor)

    /**
     * Created anew on each initPaymentBanner call and null before the first one, so the plan
     * observer notifies it through ?..
     */
    private var meUpgradeBannerAdapter: MeUpgradeBannerAdapter? = null
    /**
     * Read from the "key_from_register" argument. When true, the pride-month page is not opened
     * automatically after the profile loads.
     */
    private var isFromRegister = false
    /**
     * Avatar path seen at the last onResume. It starts empty, so the first resume after the
     * profile has loaded reloads the avatar once; later resumes reload only when the path has
     * changed.
     */
    private var avatarChangeTag = ""
    private var liveSupportTips: CustomAlertDialog? = null
    /**
     * Banner titles, index-aligned with profileUpgradeContent and bannerTypeList: entry i of each
     * array describes the same banner page, so all three must keep the same order and length (nine
     * entries). initPaymentBanner also finds special pages by comparing resolved strings against
     * these titles.
     */
    private val profileUpgradeTitle = intArrayOf(
        CommonR.string.label_banner_title_message_low_case,
        CommonR.string.label_banner_title_fave_low_case,
        CommonR.string.label_banner_title_like_low_case,
        CommonR.string.label_banner_title_search_low_case,
        CommonR.string.authority_item_title_pin_to_top,
        CommonR.string.label_banner_title_rematch_low_case,
        CommonR.string.profile_upgrade_title_video_low_case,
        CommonR.string.label_banner_title_verified_low_case,
        CommonR.string.label_banner_title_more_low_case
    )
    /**
     * Payment entry keys passed to goUpgrade when banner page i is tapped.
     */
    private var bannerTypeList = arrayOf(
        "PAYMENT_BANNER_INDEX_MESSAGE",
        "PAYMENT_BANNER_INDEX_ADMIRERS",
        "PAYMENT_BANNER_INDEX_SPARK",
        "PAYMENT_BANNER_INDEX_FILTER",
        "PAYMENT_BANNER_INDEX_PIN_TO_TOP",
        "PAYMENT_BANNER_INDEX_REMATCH",
        "PAYMENT_BANNER_INDEX_VIDEO",
        "PAYMENT_BANNER_INDEX_CERTIFIED",
        "PAYMENT_BANNER_INDEX_MORE_FEATURE"
    )
    /**
     * Banner body texts. The array is empty until initView fills it, so initPaymentBanner, which
     * indexes it with the titles' indices, must run after that assignment.
     */
    private var profileUpgradeContent = intArrayOf()
    /**
     * Banner page currently on screen. initPaymentBanner sets it to the first entry and
     * onPageSelected moves it; both banner tap handlers read its entry key.
     */
    private lateinit var currentBannerBean: MeUpgradeBannerBean
    /**
     * Number of premium privileges from bindPremium, inserted into the "more" banner title.
     * bindPremium runs before initPaymentBanner in initView, so the title receives the real count.
     */
    private var goldDataListSize = 0
    /**
     * Number parsed from the beach bottle response message; 0 when the message is not a number.
     */
    private var beachBottleCount = 0
    private lateinit var mySocialAdapter: MySocialMediaBadgesAdapter
    /**
     * Becomes true on the first onResume. Together with isCompleteRequest, it lets the feedback
     * dialog open from whichever of onResume or the profile response happens last.
     */
    private var showCurrentPage: Boolean = false
    /**
     * Set once the profile response has been handled.
     */
    private var isCompleteRequest: Boolean = false
    /**
     * Persisted flag. Once the feedback dialog has been shown it stays true, and neither path
     * opens the dialog again.
     */
    private var isShowDialog: Boolean = SharedPreferenceUtil.get("KEY_SHOW_FEEDBACK_DIALOG", false)
    /**
     * Profile score on a 0 to 100 scale from getUserProfileScore; it drives the ring, the label
     * text and the colours.
     */
    private var currentPercentage: Int = 0
    private val rvSocialList: RecyclerView by bind(R.id.rv_list_social_media_badges)

    override fun getLayoutResId(): Int {
        return R.layout.fragment_me
    }

    /**
     * Setup entry point from BaseFragment, where the order of steps matters. Font-scale
     * adjustments run first. profileUpgradeContent is filled before initPaymentBanner indexes it.
     * bindPremium sets the privilege count before the banner builds its "more" title. The EventBus
     * registration here is paired with the unregister call in onDestroyView.
     */
    override fun initView(root: View) {
        // With a user font scale above 1, the three action labels are fixed at 13sp and the banner
        // height at 100dp instead of the layout values.
        if (UserManager.getInstance().userSetFontScale > 1f) {
            tvSetting.textSize = 13F
            tvAddPhoto.textSize = 13F
            tvEditProfile.textSize = 13F
            upgradeBanner.layoutParams.height = 100.dp2Px()
        }

        if (UserManager.getInstance().userSetFontScale > 1f) {
            // Divides the base size by the scale. Example: a scale of 1.25 gives 10 / 1.25 = 8 for
            // this label and 11 / 1.25 = 8.8 for the partial-hide label.
            tvHideProfile.textSize = 10 / UserManager.getInstance().userSetFontScale
            tvPartiallyHide.textSize = 11 / UserManager.getInstance().userSetFontScale
        }

        isFromRegister = arguments?.getBoolean("key_from_register", false) ?: false

        profileUpgradeContent = intArrayOf(
            CommonR.string.label_banner_content_message,
            CommonR.string.label_banner_content_fave,
            CommonR.string.label_banner_content_like,
            CommonR.string.label_banner_content_search,
            CommonR.string.label_banner_content_pin,
            CommonR.string.label_banner_content_rematch,
            CommonR.string.profile_upgrade_content_video,
            CommonR.string.label_banner_content_verified,
            CommonR.string.label_banner_content_more
        )

        // The profile response later triggers loadView. The manager observers registered below
        // redraw their own sections independently of that response.
        requestProfileInfo()
        requestUserHelpCenter()
        getBeachBottle()
        requestNotificationConfig()
        bindPremium()
        initPaymentBanner()
        initListener()
        initBadge()
        initBoost()
        initAutoRenewListener()
        initVerifyStatusListener()
        EventBusHelper.register(this)
        initDatingGallery()
        initSelfChatTopicRooms()
        initConsultAdvisor()
        initProfileProgress()
    }

    /**
     * Shows the advisor entry only when is_mm_show_consult_advisor is true, and tapping it starts
     * a free chat. A "new" badge is added during the two days counted from the first time this
     * method ran.
     */
    private fun initConsultAdvisor() {
        if (boolean__(CommonR.bool.is_mm_show_consult_advisor)) {
            lnlConsultAdvisor.visible()
            tvConsultAdvisor.click {
                startChat(ChatTypeEnum.ScammerAdvisor, isFree = true, maNickName = null)
            }
            // The stored start time defaults to now, so a value equal to now means nothing was
            // stored yet, and the first run saves it. Example: a first run at T stores T; at T + 1
            // day the difference is under two days and the badge shows, while at T + 3 days it
            // does not.
            val currentTime = System.currentTimeMillis()
            var startTime = SharedPreferenceUtil.get("KEY_SHOW_CONSULT_ADVISOR_NEW_TIME", currentTime)
            if (startTime == currentTime) {
                SharedPreferenceUtil.put("KEY_SHOW_CONSULT_ADVISOR_NEW_TIME", currentTime)
            }
            if ((currentTime - startTime) < DateUtils.ONE_DAY_TIME * 2) {
                tvConsultAdvisor.addEndImage(CommonR.drawable.icon_new_tip)
            }
        } else {
            lnlConsultAdvisor.gone()
        }
    }

    /**
     * Sets the ring to a 0 to 100 scale with a placeholder of 30 until getUserProfileScore returns
     * the real score.
     */
    private fun initProfileProgress() {
        cpvProgress.maxProgress = 100f
        cpvProgress.currentProgress = 30f
        getUserProfileScore()
    }

    /**
     * Fetches the profile score. On success it maps a user score of 101 to 100 (101 becomes 100,
     * 87 stays 87), stores it and starts the animation. On error it shows the message and hides
     * the label. UpdateProfileScoreEvent also calls this.
     */
    private fun getUserProfileScore() {
        ApiService.api.getProfileScore()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                success = {
                    tvProfilePercentage.visible()
                    currentPercentage = if (it.totalScore.user == 101) 100 else it.totalScore.user
                    initProfilePercentage()
                },
                error = {
                    ToastUtils.textToast(it.message)
                    tvProfilePercentage.gone()
                }
            ))
    }

    /**
     * Animates the ring and label from 0 up to currentPercentage over 1000 ms. At 90 or above it
     * uses the theme text colour and the complete-percentage text; below 90 it uses the highlight
     * colour and the tips text. Example: 75 counts up in the highlight colour with the tips
     * wording, while 100 hides both the ring and the label.
     */
    private fun initProfilePercentage() {
        val textColor = color(CommonR.color.text_theme)
        val textHighColor = color(R.color.color_profile_score)

        // 创建动画并设置参数
        val animator = ValueAnimator.ofFloat(0f, currentPercentage.toFloat()).apply {
            duration = 1000
            addUpdateListener {
                val value = it.animatedValue as Float
                cpvProgress.apply {
                    // On every frame the ring is hidden at exactly 100 and stays visible below it.
                    invisible(currentPercentage == 100)
                    currentProgress = value
                    outerColor = if (currentPercentage >= 90) textColor else textHighColor
                }
                tvProfilePercentage.apply {
                    text = if (currentPercentage >= 90) string(
                        CommonR.string.profile_complete_percentage,
                        value.toInt()
                    )
                    else string(CommonR.string.profile_complete_percentage_tips, value.toInt())
                    setTextColor(if (currentPercentage >= 90) textColor else textHighColor)
                    // The underline colour follows the same 90 threshold as the text colour.
                    lineColor = if (currentPercentage < 90) textHighColor else textColor
                }
            }
        }
        animator.start()

        // Tapping the label opens profile editing; the label remains visible only while the score
        // is below 100.
        tvProfilePercentage.click {
            go("/user/editProfile")
        }
        tvProfilePercentage.visible(currentPercentage != 100)
    }

    /**
     * Counts the premium privileges from AuthorityUtils, writes the count into the "my premium"
     * label and keeps it for the banner title.
     */
    private fun bindPremium() {
        val authorityList =
            AuthorityUtils.getAuthorityList(resources) //查看金主特权
        goldDataListSize = authorityList.size
        tvMyPremium.text = string(R.string.string_my_premium_for_gold, authorityList.size)
    }

    /**
     * The own-topic-rooms row starts hidden; its click handler opens a free chat whenever the row
     * is visible.
     */
    private fun initSelfChatTopicRooms() {
        lnlSelfTopicRoom.visible(false)
        lnlSelfTopicRoom.click {
            startChat(ChatTypeEnum.SelfTopicRooms, isFree = true, maNickName = null)
        }
    }

    /**
     * Redraws the verification badges whenever UserManager reports a verification change,
     * refreshing userInfo from the cached user first. Updates are ignored while no user is cached.
     */
    private fun initVerifyStatusListener() {
        UserManager.getInstance().verifiedLiveData.observe(this) {
            val user = UserManager.getInstance().user
            if (user != null) {
                userInfo = user
                initVerify()
            }
        }
    }

    /**
     * On an auto-renew change, refreshes userInfo and re-runs initPaymentStatus with the latest
     * app status value.
     */
    private fun initAutoRenewListener() {
        UserManager.getInstance().autoRenewLiveData.observe(this) {
            val user = UserManager.getInstance().user
            if (user != null) {
                userInfo = user
                initPaymentStatus(AppStatusManager.getInstance().appStatusLiveData.value)
            }
        }
    }

    /**
     * Hides the boost row when a cached user exists and isShowBoost() is false. Otherwise it
     * observes BoostManager and switches the row between a running countdown and an idle state
     * that offers another boost. If no user is cached yet, the row is still set up.
     */
    private fun initBoost() {
        val userEntity = UserManager.getInstance().user
        if (userEntity != null && !userEntity.isShowBoost()) {
            lnlBoost.gone()
            return
        }
        cpvBoostTime.maxProgress =
            resources.getInteger(CommonR.integer.normal_boost_max_time).toFloat()
        // Each boost update first sets the gold-only remaining-count label: the "one time" text
        // for a count of 1, the plural text for larger counts, and hidden for 0 or for non-gold
        // users.
        BoostManager.getInstance().boostLiveData.observe(this) {
            val userEntity = UserManager.getInstance().user
            val isGold = userEntity?.isGold == true
            tvBoostLeft.visible(isGold && it.boostsRemainCount > 0)
            when {
                isGold -> {
                    when {
                        it.boostsRemainCount == 1 -> {
                            tvBoostLeft.text = string(R.string.boost_left_one_time)
                        }

                        it.boostsRemainCount > 0 -> {
                            tvBoostLeft.text =
                                string(R.string.boost_left_times, it.boostsRemainCount)
                        }
                    }
                }
            }

            when {
                // A running gift boost takes precedence over a normal one. Its remaining seconds
                // fill the ring against the gift maximum, and the row is disabled while the
                // countdown runs. Example: with 120 s of gift boost and 300 s of normal boost
                // left, the gift countdown is shown.
                it.giftBoostsRemainTime > 0L -> {
                    cpvBoostTime.currentProgress = it.giftBoostsRemainTime.toFloat()
                    cpvBoostTime.maxProgress =
                        resources.getInteger(CommonR.integer.gift_boost_max_time).toFloat()
                    cpvBoostTime.visible()
                    boostTimeLayer.visible()
                    tvBoostTime?.text = DateUtils.secToTime(it.giftBoostsRemainTime)
                    lnlBoost.visible()
                    lnlBoost.isEnabled = false
                    tvBoostLeftTime.visible()
                    tvBoostLeftTime.text = DateUtils.secToTime(it.giftBoostsRemainTime)
                    ivBoostArrow.invisible()
                }

                // Same display for a running normal boost, measured against the normal maximum.
                it.normalBoostsRemainTime > 0L -> {
                    cpvBoostTime.currentProgress = it.normalBoostsRemainTime.toFloat()
                    cpvBoostTime.maxProgress =
                        resources.getInteger(CommonR.integer.normal_boost_max_time).toFloat()
                    cpvBoostTime.visible()
                    boostTimeLayer.visible()
                    tvBoostTime?.text = DateUtils.secToTime(it.normalBoostsRemainTime)
                    lnlBoost.visible()
                    lnlBoost.isEnabled = false
                    tvBoostLeftTime.visible()
                    tvBoostLeftTime.text = DateUtils.secToTime(it.normalBoostsRemainTime)
                    ivBoostArrow.invisible()
                }

                else -> {
                    // When no boost is running, the ring and time layer are hidden, and gold users
                    // with boosts left get a one-or-many tip text. The row is enabled with its
                    // arrow, so a tap leads to the boost record or to the upgrade flow.
                    cpvBoostTime.gone()
                    boostTimeLayer.gone()
                    if (isGold && it.boostsRemainCount > 0) {
                        tvBoostLeft.visible()
                        if (it.boostsRemainCount == 1) {
                            tvBoostTip.text = string(R.string.label_boost_time)
                        } else {
                            tvBoostTip.text =
                                string(R.string.label_boost_times, it.boostsRemainCount)
                        }
                    }
                    lnlBoost.visible()
                    lnlBoost.isEnabled = true
                    tvBoostLeftTime.gone()
                    ivBoostArrow.visible()
                }
            }
        }

        // Starts a boost from the "again" button; the loading indicator stays up until startBoost
        // calls back.
        findViewById<View>(R.id.tvBoostAgain).click {
            activity?.let { activity ->
                showLoading()
                BoostManager.getInstance().startBoost(activity, this, { hideLoading() })
                AnalysisHelper.logEvent(
                    "My_My_Boost_Use_Touch",
                    mapOf("from" to "ME")
                )
            }
        }

        //初始化boost ViewFlipper
        initBoostFlipper()
    }

    /**
     * Adds two inflated pages to the flipper, which alternate every 3000 ms. The first page holds
     * the countdown text kept in tvBoostTime.
     */
    private fun initBoostFlipper() {
        val viewOne = UIHelper.inflate(activity, R.layout.layout_boost_time_one)
        tvBoostTime = viewOne.findViewById(R.id.tvBoostTime)
        val viewTwo = UIHelper.inflate(activity, R.layout.layout_boost_time_two)
        vfBoost.addView(viewOne)
        vfBoost.addView(viewTwo)
        vfBoost.flipInterval = 3000
        vfBoost.startFlipping()
    }

    /**
     * Wires every tap target of the tab and sets the visibility of the flag-controlled rows (tips,
     * feedback, feedback bonus, bookmark). Handlers that read userInfo expect the profile to have
     * loaded by the time they run.
     */
    private fun initListener() {
        findViewById<View>(R.id.settingLayer).click {
            go("/setting/setting")
        }
        findViewById<View>(R.id.editProfileLayer).click {
            goToEditProfile()
        }
        findViewById<View>(R.id.clAddMoreDetail).click {
            goToEditProfile { withBoolean("key_add_more_detail", true) }
        }
        goPhotoAlbum.click {
            go("/user/managePhoto")
        }
        // Gold users go to their privilege list; others go to the non-gold privilege page tagged
        // with "ME".
        lnlMyPremium.click {
            if (userInfo.isGold) {
                go("/user/authority")
            } else {
                go("/user/AuthorityForNotGold", param = { withString("from", "ME") })
            }
            AnalysisHelper.logEvent("Me_My_Privilege_Touch")
        }
        lnlBlogAndMoment.click {
            go("/moment/userMoment", context = requireContext(), param = { withString("userId", userInfo.userId) })
            AnalysisHelper.logEvent("Me_Blogs_Moments_Touch")
        }
        // Gold users open their boost history; others are sent to the upgrade flow with the boost
        // entry key.
        lnlBoost.click {
            if (userInfo.isGold) {
                go("/user/boostRecord", context = requireContext(), param = { withString("userId", userInfo.userId) })
                AnalysisHelper.logEvent("Me_My_Boost_Touch")
            } else {
                goUpgrade("PAYMENT_BANNER_INDEX_BOOST", eventName = "Me_My_Boost_Touch")
            }
        }
        findViewById<View>(R.id.lnlVerification).click {
            go("/user/verifications")
        }
        // The upgrade button uses the key of whichever banner page is currently showing.
        findViewById<View>(R.id.tvBannerUpgrade).click {
            goUpgrade(currentBannerBean.bannerType, eventName = "Me_Upgrade_Premium")
        }

        findViewById<View>(R.id.tvBisexualPay).click {
            goUpgrade("PAYMENT_BANNER_INDEX_BISEXUAL_DAY")
        }

        findViewById<View>(R.id.tvSaveBig).click {
            goUpgrade("PAYMENT_BANNER_INDEX_SAVE_BIG")
        }

        findViewById<View>(R.id.editPhotoLayer).click {
            go("/user/managePhoto")
        }
        ivAvatar.click {
            go("/user/managePhoto")
        }
        findViewById<View>(R.id.btnUpdatePayment).click {
            GuideMobileDialog(requireContext()).show()
        }

        findViewById<View>(R.id.tvRestore).click {
            goToRenewPayment()
            AnalysisHelper.logEvent("Expiring_Me_Banner_Click")
        }

        findViewById<View>(R.id.lnlCoins).click {
            go("/user/coins", param = { withString("userId", userInfo.userId) })
        }

        // When the profile is not hidden, the strip acts only if the first photo's status is 0,
        // and then opens photo management. When the profile is hidden, it sends a privacy update
        // with a loading indicator and hides the strip on success.
        unHideProfileLayer.click {
            if (!userInfo.isMyProfileHidden()) {
                if (userInfo.photos[0].status == 0) {  //头像审核未通过 需跳转到相册页面
                    go("/user/managePhoto")
                    AnalysisHelper.logEvent("Me_Upload_Photo_Touch")
                }
            } else {
                ApiService.api.setProfilePrivacy(
                    privacy = "hidden_all",
                    expiredDate = 0,
                ).compose(RxUtil.ioMain())
                    .compose(this.withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            success = { unHideProfileLayer.gone() },
                            error = { ToastUtils.textToast(it.message) }
                        )
                    )
            }
        }

        lnlVIP.click {
            activity?.let {
                VipConciergeDialog(it).show()
            }
        }

        // Closing the tip hides it and stores a per-user flag. The block below reads the same key,
        // so the tip stays hidden on later visits, and the me_tab_tips flag can turn the tip off
        // entirely.
        ivCancelTip.click {
            groupTip.gone()
            val user = UserManager.getInstance().user
            SharedPreferenceUtil.put("${user?.userId}_show_me_tips", true)
        }
        if (boolean__(CommonR.bool.me_tab_tips)) {
            val user = UserManager.getInstance().user
            val showTips =
                SharedPreferenceUtil.get("${user?.userId}_show_me_tips", false) == true
            groupTip.visible(!showTips)
        } else {
            groupTip.gone()
        }
        lnlDatingGallery.click {
            go("/tabAppCenter/dating_gallery")
        }
        // The feedback row appears only with me_has_feedback. Under new_live_support it is titled
        // as free live support and shows an upgrade hint to non-gold users.
        if (boolean__(CommonR.bool.me_has_feedback)) {
            lnlFeedback.visible()
            if (boolean__(CommonR.bool.new_live_support)) {
                feedbackTitle.text = string(CommonR.string.app_center_live_support_title_free)
                tvLiveSupportUpgrade.visible(UserManager.getInstance().user?.isGold == false)
            } else {
                feedbackTitle.text = string(CommonR.string.feedback)
                tvLiveSupportUpgrade.visible(false)
            }
        } else {
            lnlFeedback.gone()
        }
        // Under new_live_support, the live chat opens for gold users, when free_live_support is
        // set, or while expiredDate is not yet a week old; everyone else gets the live support
        // dialog. Without that flag, the row opens the plain feedback page.
        lnlFeedback.click {
            if (boolean__(CommonR.bool.new_live_support)) {
                //判断是否是金主付费
                if ((UserManager.getInstance().user?.isGold ?: false)
                    || boolean__(CommonR.bool.free_live_support)
                    || !DateUtils.isTimestampWeekOld(
                        UserManager.getInstance().user?.expiredDate ?: 0
                    )
                ) {
                    AnalysisHelper.logEvent("live_support_profile_gold_click")
                    go("/liveChat/chatPage")
                } else {
                    val dialog = CustomAlertDialog
                        .showLiveSupportDialog(requireContext())
                    dialog.show()
                }
            } else {
                go("/setting/feedback")
                AnalysisHelper.logEvent("Profile_Feedback_Click")
            }
        }
        // The bonus row shows only in the is_owd_app build, for non-gold users with status 1.
        // initPaymentStatus repeats this check, so the row follows membership changes.
        if (boolean__(CommonR.bool.is_owd_app)) {
            if (UserManager.getInstance().user?.isGold != true && UserManager.getInstance().user?.status == 1) {
                lnlFeedbackBonus.visible()
            } else {
                lnlFeedbackBonus.gone()
            }
        } else
            lnlFeedbackBonus.gone()
        lnlFeedbackBonus.click {
            go("/setting/feedback")
        }

        // An unlit pride badge leads to the pride month page. A lit one shows a tip popup below
        // the icon, shifted 47dp left, which closes on an outside touch.
        ivLgbt.click {
            if (!userInfo.lightLgbtLogo()) {
                go("/user/pride/month", param = { withString("from", "ME") })
            } else {
                val contentView = LayoutInflater.from(activity).inflate(
                    CommonR.layout.layout_lgbt_tip_pop_window,
                    null
                )
                val popupWindow = PopupWindow(
                    contentView,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                popupWindow.isOutsideTouchable = true
                popupWindow.showAsDropDown(
                    ivLgbt,
                    (-47).dp2Px(),
                    0
                )
            }
        }
        if (boolean__(CommonR.bool.has_recommend_community)) {
            lnlBookmark.visible()
            lnlBookmark.click {
                go("/user/bookmark")
            }
        } else {
            lnlBookmark.gone()
        }
        lnlBookmark.gone()

        initMySocialMediaBadges()
    }

    /**
     * The social badge list scrolls horizontally, and tapping any item opens the badge page. The
     * adapter has to exist before the profile response fills it with setList.
     */
    private fun initMySocialMediaBadges() {
        mySocialAdapter = MySocialMediaBadgesAdapter().apply {
            setOnItemClick {
                go("/user/socialMediaBadges")
            }
        }
        rvSocialList.let { rv ->
            rv.layoutManager = LinearLayoutManager(rv.context, LinearLayoutManager.HORIZONTAL, false)
            rv.adapter = mySocialAdapter
        }
    }

    /**
     * Opens profile editing with optional extra postcard parameters, such as the add-more-detail
     * flag, and logs the touch.
     */
    private fun goToEditProfile(
        params: Postcard.() -> Unit = {}
    ) {
        go("/user/editProfile", param = params)
        AnalysisHelper.logEvent("Me_Edit_Profile_Touch")
    }

    /**
     * Badge updates set the photo request dot to newRequestedPhoto + newRequestedPriAlbum: 2 + 1
     * shows 3, and 0 hides the dot. Updates of type likedme, visitedme or all rebuild the banner
     * list, because the admirer and visitor pages depend on those counts.
     */
    private fun initBadge() {
        BadgeManager.getInstance().badgeLiveData.observe(this) {
            val num = it.newRequestedPhoto + it.newRequestedPriAlbum
            tvPhotoRedPoint.visible(num > 0)
            tvPhotoRedPoint.badgeNum = num
            when (it.observeType) {
                "likedme", "visitedme", "all" -> {
                    initPaymentBanner()
                }
            }
        }
    }

    /**
     * Opens the subscription URL from resources with ACTION_VIEW and posts GoToRenewPageEvent for
     * other subscribers.
     */
    private fun goToRenewPayment() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(string(CommonR.string.label_play_store_subscription_url))
        startActivity(intent)
        EventBusHelper.post(GoToRenewPageEvent())
    }

    /**
     * Removes this fragment's existing observers first, so repeated loadView calls do not stack
     * duplicate observers on the app status.
     */
    private fun initAppStatus() {
        AppStatusManager.getInstance().appStatusLiveData.removeObservers(this)
        AppStatusManager.getInstance().appStatusLiveData.observe(this) {
            initPaymentStatus(it)
        }
    }

    /**
     * Logs the page view and reloads the avatar when its path differs from the one seen at the
     * previous resume. It then marks the page as shown and opens the feedback dialog if the
     * profile has already loaded and the dialog was never shown.
     */
    override fun onResume() {
        super.onResume()
        AnalysisHelper.logEvent("Me_Me_Page_View")
        if (::userInfo.isInitialized) {
            if (userInfo.avatar != avatarChangeTag) {
                loadAvatar()
            }
            avatarChangeTag = userInfo.avatar
        }
        showCurrentPage = true
        if (!isShowDialog) {
            if (isCompleteRequest) {
                showFeedbackDialog()
            }
        }
    }

    /**
     * Rebuilds the banner pages from the three parallel arrays and attaches a new adapter and
     * indicator. The video page is kept only with need_video_chat, the verified-income page only
     * with app_profile_need_verify_income_banner, and the "more" page gets the privilege count in
     * its title. A half-price promotion that has not been bought puts a type 4 page first.
     */
    private fun initPaymentBanner() {
        profileUpgradeBeanList.clear()
        val badgeEntity = BadgeManager.getInstance().badgeLiveData.value
        for (i in profileUpgradeTitle.indices) {
            val bean = MeUpgradeBannerBean()
            if (boolean__(CommonR.bool.need_video_chat) || getString(CommonR.string.profile_upgrade_title_video_low_case) != getString(
                    profileUpgradeTitle[i]
                )
            ) {
                bean.title = getString(profileUpgradeTitle[i])
                bean.content = getString(profileUpgradeContent[i])
                bean.bannerType = bannerTypeList[i]
                bean.type = 3
                // The favourites slot depends on badge counts. A likedMe of 5 or more adds an
                // all-admirers page (type 1), any visitor adds an all-visitors page (type 2), and
                // the plain favourites page is kept unless both were added. Example: likedMe 7 and
                // visitedMe 0 give the admirers page followed by favourites; likedMe 2 and
                // visitedMe 3 give visitors followed by favourites.
                if (string(CommonR.string.label_banner_title_fave_low_case) == string(profileUpgradeTitle[i])) {
                    if (badgeEntity != null) {
                        var hasFav = false
                        var hasVisitor = false
                        if (badgeEntity.likedMe >= 5) {
                            val b = MeUpgradeBannerBean()
                            b.type = 1
                            b.bannerType = "PAYMENT_BANNER_INDEX_FAV_ALL"
                            profileUpgradeBeanList.add(b)
                            hasFav = true
                        }
                        if (badgeEntity.visitedMe > 0) {
                            val b = MeUpgradeBannerBean()
                            b.type = 2
                            b.bannerType = "PAYMENT_BANNER_INDEX_VISITOR_ALL"
                            profileUpgradeBeanList.add(b)
                            hasVisitor = true
                        }
                        if (!hasFav || !hasVisitor) {
                            profileUpgradeBeanList.add(bean)
                        }
                    } else {
                        // Without badge data, only the plain favourites page fills this slot.
                        profileUpgradeBeanList.add(bean)
                    }
                } else {
                    if (resources.getBoolean(CommonR.bool.app_profile_need_verify_income_banner) || string(
                            CommonR.string.label_banner_content_verified
                        ) != string(
                            profileUpgradeContent[i]
                        )
                    ) {   //只有不隐藏收入认证（合规）显示banner，才展示或者banner内容不是收入认证
                        if (string(CommonR.string.label_banner_title_more_low_case) == string(
                                profileUpgradeTitle[i]
                            )
                        ) {
                            // The resolved "more" title is used as a format pattern, with
                            // goldDataListSize as its single argument.
                            val title = String.format(
                                string(CommonR.string.label_banner_title_more_low_case),
                                goldDataListSize.toString()
                            )
                            bean.title = title
                            profileUpgradeBeanList.add(bean)
                        } else
                            profileUpgradeBeanList.add(bean)
                    }
                }
            }
        }

        if (PaymentPlanManager.getInstance().isHalfPricePromoing
            && !PaymentPlanManager.getInstance().hasBuyHalfPrice()
        ) {
            profileUpgradeBeanList.add(0, MeUpgradeBannerBean().apply { type = 4 })
        }
        // The current page starts at index 0, and onPageSelected keeps it in step as the user
        // swipes.
        currentBannerBean = profileUpgradeBeanList[0]
        meUpgradeBannerAdapter = MeUpgradeBannerAdapter(
            requireContext(),
            profileUpgradeBeanList,
            {
                goUpgrade(currentBannerBean.bannerType, eventName = "Me_Upgrade_Premium")
            },
            this
        )
        // Sets the offscreen limit to the page count, so ViewPager2 keeps the pages around the
        // current one alive instead of recreating them.
        upgradeBanner.viewPager2.offscreenPageLimit = profileUpgradeBeanList.size
        upgradeBanner.addBannerLifecycleObserver(this).run {
            setAdapter(meUpgradeBannerAdapter)
            setIndicator(circleIndicator, false)
        }
        upgradeBanner.addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                currentBannerBean = profileUpgradeBeanList[position]
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    /**
     * Loads the profile of the cached user id; without one, no request is made. Success updates
     * UserManager and userInfo, renders the tab and then decides follow-up navigation. Failure
     * falls back to the cached user or shows a retry view. isShowLoading is false when refreshing
     * after a photo list change.
     */
    private fun requestProfileInfo(isShowLoading: Boolean = true) {
        if (isShowLoading) {
            dataLoading.showLoading()
        }
        UserManager.getInstance().user?.userId?.let { userId ->
            ApiService.api.getProfileInfo(userId)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(
                        this,
                        success = {
                            //更改性别
                            if (UserManager.getInstance().user == null || it.gender != UserManager.getInstance().user?.gender) {
                                // The gender change is posted before the cache is replaced,
                                // because the comparison reads the old cached user.
                                EventBusHelper.post(ChangeGenderEvent(it.gender))
                            }
                            UserManager.getInstance().user = it
                            userInfo = it
                            loadView()
                            dataLoading.showContentView()
                            isCompleteRequest = true
                            if (showCurrentPage) {
                                // The feedback dialog opens here only if onResume has already run;
                                // otherwise onResume opens it.
                                if (!isShowDialog) {
                                    showFeedbackDialog()
                                }
                            }
                            if (boolean__(CommonR.bool.register_need_verify_phone)) {
                                // Phone verification opens when all of these hold:
                                // register_need_verify_phone is set, the phone is unverified, the
                                // per-user debug flag is still 0, and the account was created
                                // within the last 365 days (compared in seconds, 365 * 24 * 3600).
                                // Otherwise, an empty about, match-about and headline leads to the
                                // complete-info page. The forced-verification logic runs only when
                                // both of those are skipped.
                                if (userInfo.phoneVerified != 1 && SharedPreferenceUtil.get(
                                        "needVerifyPhone_debug${UserManager.getInstance().user?.userId}",
                                        0
                                    ) == 0 && (System.currentTimeMillis() / 1000 - userInfo.created.toLong() <= 365 * 60 * 60 * 24)
                                ) {
                                    go(
                                        "/verify/phone",
                                        param = { withString("from", "ME") }
                                    )
                                } else if (it.about.isEmpty() && it.matchAbout.isEmpty() && it.headline.isEmpty()) {
                                    jumpCompInfo()
                                } else {
                                    handleUserVerifyLogic(it)
                                }
                            } else {
                                // Without the phone flag, the complete-info page opens when all
                                // three texts are empty, and the forced-verification logic runs in
                                // either case.
                                if (it.about.isEmpty() && it.matchAbout.isEmpty() && it.headline.isEmpty()) {
                                    jumpCompInfo()
                                    Unit

                                } else
                                    false
                                handleUserVerifyLogic(it)
                            }

                            if (it.showLgbtMonthDialog() && !isFromRegister) {
                                // The pride month page opens when the response asks for it, except
                                // when arriving from registration.
                                go("/user/pride/month")
                            }
                            if (it.noMainPhoto == 1 && !SharedPreferenceUtil.getWithSaveTime(
                                    "KEY_HAS_UPLOAD_REMIND_PHOTO${userInfo.userId}",
                                    false
                                )
                            ) {
                                // The missing-main-photo reminder shows unless the per-user
                                // remembered flag is set; dismissing the reminder sets that flag.
                                showUploadPhotoTip()
                            }

                            if (boolean__(CommonR.bool.need_social_media_badges)) {
                                // The badges need both need_social_media_badges and a non-empty
                                // list; otherwise the whole group is hidden.
                                if (it.socialMediaBadges?.isNotEmpty() == true) {
                                    socialGroup.visible()
                                    mySocialAdapter.setList(it.socialMediaBadges!!)
                                } else {
                                    socialGroup.gone()
                                }
                            } else {
                                socialGroup.gone()
                            }

                            initCoinsView()
                            initPostNew()
                            initLgbtIcon()
                            val user = UserManager.getInstance().user
                            if (user?.isGold == true) {
                                // For gold users, the premium row moves to just before the last
                                // child. With 6 children, removal leaves 5, and addView at index 4
                                // puts the row second from the end. loadView performs the same
                                // move.
                                llContent.removeView(lnlMyPremium)
                                llContent.addView(lnlMyPremium, llContent.childCount - 1)
                            }
                        },
                        error = {
                            if (UserManager.getInstance().user != null) {
                                // On failure, an already cached user still renders the tab. The
                                // error view appears only when no user is cached at all, and its
                                // retry repeats the profile and help center requests.
                                userInfo = UserManager.getInstance().user!!
                                loadView()
                                dataLoading.showContentView()
                            } else {
                                dataLoading.showErrorView()
                                dataLoading.setErrorClickListener {
                                    requestProfileInfo()
                                    requestUserHelpCenter()
                                }
                            }
                        }
                    )
                )
        }
    }

    /**
     * Explains that a main photo is required and offers the upload. Dismissing the dialog stores
     * the per-user reminder flag through putWithSaveTime, and the profile response skips the
     * dialog while that stored value reads true.
     */
    private fun showUploadPhotoTip() {
        activity?.let {
            val dialog = CustomAlertDialog2(it) {
                setTitle(string(R.string.label_main_photo_required))
                setContent(string(R.string.label_main_photo_required_content))
                setPositiveButton(CustomAlertDialog2.ActionButton().apply {
                    text = string(CommonR.string.photo_upload)
                    click = {
                        goToUploadPhotoPage()
                    }
                })
            }
            dialog.setOnDismissListener {
                SharedPreferenceUtil.putWithSaveTime(
                    "KEY_HAS_UPLOAD_REMIND_PHOTO${userInfo.userId}",
                    true,
                    172800000L
                )
            }
            dialog.show()
        }
    }

    /**
     * Requests photo permission first, then routes to the add-photo page with an
     * UploadPhotoPostcardConfig built for this fragment.
     */
    fun goToUploadPhotoPage() {
        activity?.let {
            PermissionHelper.requestByPhoto(requireActivity()) {
                go("/common/addPhoto", param = UploadPhotoPostcardConfig(this@TabMeFragment))
            }
        }
    }

    /**
     * Records that the tab has been left. showFeedbackDialog returns early until this flag is set.
     */
    override fun onPause() {
        super.onPause()
        SharedPreferenceUtil.put("KEY_IS_ENTER_TAB_ME_PAGE", true)
    }

    /**
     * Returns early for users under mandatory verification, for users still needing phone
     * verification (when need_verify_phone is on and the debug flag is 0), and before the tab has
     * been paused once. Otherwise it shows the dialog and records that in preferences and in
     * isShowDialog, so the dialog is shown only once.
     */
    private fun showFeedbackDialog() {
        if (userInfo.mandatoryVerificationFlag == 1) return
        if (boolean__(CommonR.bool.need_verify_phone)) {
            if (UserManager.getInstance().user?.needVerifyPhone == 1) {
                if (SharedPreferenceUtil.get(
                        "needVerifyPhone_debug${UserManager.getInstance().user?.userId}",
                        0
                    ) == 0
                ) {
                    return
                }
            }
        }
        if (!SharedPreferenceUtil.get("KEY_IS_ENTER_TAB_ME_PAGE", false)) {
            return
        }
        FeedbackDialog(requireContext()).show()
        AnalysisHelper.logEvent("Profile_Feedback_Popup_View")
        SharedPreferenceUtil.put("KEY_SHOW_FEEDBACK_DIALOG", true)
        isShowDialog = true
    }

    /**
     * Delegates the help center request to HelpCenterManager, passing this fragment.
     */
    private fun requestUserHelpCenter() {
        HelpCenterManager.getInstance()
            .requestHelpCenter(this)
    }

    /**
     * Shows the pride icon only during the LGBT month, selected when the badge is lit, then
     * re-evaluates the verify badge.
     */
    private fun initLgbtIcon() {
        if (userInfo.isLgbtMonth()) {
            ivLgbt.visible()
            ivLgbt.isSelected = userInfo.lightLgbtLogo()
        } else {
            ivLgbt.gone()
        }

        updateVerify()
    }

    /**
     * The verify badge is shown for verified users whichever other badges are visible, and hidden
     * otherwise.
     */
    private fun updateVerify() {
        if (userInfo.isVerified()) {
            if (ivLgbt.isVisible || tvVerifyIncome.isVisible || tvGold.isVisible || tvVerifyMultimillionaire.isVisible || ivInnovator.isVisible) {
                ivVerify.visible()
            } else {
                ivVerify.visible()
            }
        } else {
            ivVerify.gone()
        }
    }

    /**
     * Shows the coins row only when isCanUseCoin is 1. It gets a "new" badge for two days from its
     * first display, using the same stored-start-time pattern as the advisor entry.
     */
    private fun initCoinsView() {
        //展示App Coins
        if (userInfo.isCanUseCoin == 1) {
            lnlCoins.visible()
            // new 图标展示时间
            val currentTime = System.currentTimeMillis()
            var startTime = SharedPreferenceUtil.get("KEY_SHOW_APP_COINS_NEW_TIME", currentTime)
            if (startTime == currentTime) {
                SharedPreferenceUtil.put("KEY_SHOW_APP_COINS_NEW_TIME", currentTime)
            }
            if (currentTime - startTime < DateUtils.ONE_DAY_TIME * 2) {
                tvCoins.addEndImage(CommonR.drawable.icon_new_tip)
            }
        } else {
            lnlCoins.gone()
        }
    }

    /**
     * Adds a "new" badge to the bookmark label for two days from the first run, keyed by
     * KEY_SHOW_POST_NEW_TIME.
     */
    private fun initPostNew() {
        // new 图标展示时间
        val currentTime = System.currentTimeMillis()
        var startTime = SharedPreferenceUtil.get("KEY_SHOW_POST_NEW_TIME", currentTime)
        if (startTime == currentTime) {
            SharedPreferenceUtil.put("KEY_SHOW_POST_NEW_TIME", currentTime)
        }
        if (currentTime - startTime < DateUtils.ONE_DAY_TIME * 2) {
            tvBookmark.addEndImage(CommonR.drawable.icon_new_tip)
        }
    }

    private fun showRenewDialog() {
        val userId = UserManager.getInstance().user?.userId
        val showAutoRenew =
            !(userId != null && userId.toInt() % 2 == 0) && boolean__(CommonR.bool.app_has_auto_renew_test)
        if (userInfo.isGold && (userInfo.autoRenew == 0 && showAutoRenew)) {
            val remainingDay = UserManager.getInstance().user?.remainingDay ?: 1
            var msg = ""
            var spannable = SpannableString(msg)
            if (remainingDay > 7) {
                msg = string(
                    R.string.label_dialog_renew_until_day_tip_new,
                    DateUtils.matchMessageTime(Date(userInfo.expiredDate * 1000L))
                )
                spannable = SpannableString(msg).apply {
                    val startIndex =
                        msg.indexOf(DateUtils.matchMessageTime(Date(userInfo.expiredDate * 1000L)))
                    val endIndex =
                        startIndex + DateUtils.matchMessageTime(Date(userInfo.expiredDate * 1000L)).length
                    setSpan(
                        StyleSpan(Typeface.BOLD),
                        startIndex,
                        endIndex,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            } else {
                msg = if (remainingDay <= 1) {
                    string(R.string.label_dialog_renew_left_one_day_tip)
                } else {
                    string(
                        R.string.label_dialog_renew_left_day_tip,
                        remainingDay.toString()
                    )
                }
            }
            val currentTime = DateUtils.timeStampToString(System.currentTimeMillis())
            val saveTime = SharedPreferenceUtil.get(
                "KEY_SHOW_RENEW_PAYMENT_DIALOG_BELOW_7_DAY_TIME",
                ""
            )
            activity?.let { activity ->
                val dialog = PaymentRenewDialog(
                    activity,
                    msg,
                    remainingDay <= 7,
                    remainingDay > 7,
                    spannable
                ) {
                    goToRenewPayment()
                    if (remainingDay > 7) {
                        AnalysisHelper.logEvent("Over7Day_Popup_Continue_Click")
                    } else {
                        AnalysisHelper.logEvent("In7Day_Popup_Continue_Click")
                    }
                }

                if (remainingDay > 7) {
                    if (SharedPreferenceUtil.get(
                            "KEY_SHOW_RENEW_PAYMENT_DIALOG_ABOVE_7_DAY",
                            true
                        )
                    ) {
                        AnalysisHelper.logEvent("Over7Day_Popup_Show")
                        dialog.show()
                    }
                } else if (remainingDay <= 7) {
                    if (!SharedPreferenceUtil.get(
                            "KEY_SHOW_RENEW_PAYMENT_DIALOG_BELOW_7_DAY_NOT_REMIND",
                            false
                        ) && currentTime != saveTime
                    ) {
                        AnalysisHelper.logEvent("IN7DAY_POPUP_SHOW")
                        dialog.show()
                    }
                }
            }
        }

        if (userInfo.autoRenew == 1) {
            SharedPreferenceUtil.put("KEY_SHOW_RENEW_PAYMENT_DIALOG_ABOVE_7_DAY", true)
            SharedPreferenceUtil.put("KEY_SHOW_RENEW_PAYMENT_DIALOG_BELOW_7_DAY_NOT_REMIND", false)
            SharedPreferenceUtil.put("KEY_SHOW_RENEW_PAYMENT_DIALOG_BELOW_7_DAY_TIME", "")
        }
    }

    /**
     * The forced-verification tip dialog opens only when the flag is 1, steps remain and the
     * fragment is at least started. In that case the flag is published to ForceVerifyManager from
     * the dialog's callback; in every other case it is published immediately.
     */
    private fun handleUserVerifyLogic(it: UserEntity) {
        val b = lifecycle.currentState == Lifecycle.State.STARTED
                || lifecycle.currentState == Lifecycle.State.RESUMED
        if (it.mandatoryVerificationFlag == 1 && ForceVerifyManager.getInstance().needForceVerifyStepCount > 0 && b) {
            ForceVerifyManager.getInstance().showForceVerifyTipDialog(requireActivity()) {
                ForceVerifyManager.getInstance().mandatoryVerificationFlag.value =
                    it.mandatoryVerificationFlag
            }
        } else {
            ForceVerifyManager.getInstance().mandatoryVerificationFlag.value =
                it.mandatoryVerificationFlag
        }
    }

    private fun actionLgbtMonth(lightUp: Boolean = false) {
        ApiService.api.updateProfile(
            HttpParam.valueOf(
                "user[gotPrideBadge]" to if (lightUp) 1 else 0,
                "user[lastPrideBadgePopupTime]" to System.currentTimeMillis() / 1000
            )
        )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    success = { },
                    complete = { },
                    error = { ToastUtils.textToast(it.message) }
                )
            )
    }

    private fun requestNotificationConfig() {
        // Stores the notification settings in NotificationManager; failures are ignored.
        ApiService.api.getNotificationStatus()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    success = { NotificationManager.setNotificationConfig(it) },
                    error = { }
                )
            )
    }

    private fun jumpCompInfo() {
        go("/user/CompleteInfo", param = { withString("from", "ME") })
    }

    /**
     * Redraws everything derived from userInfo. initAppStatus registers an observer for future
     * status changes, while the next call applies the current value right away. The premium row
     * move and the live-support hint read the cached user rather than userInfo.
     */
    private fun loadView() {
        loadAvatar()
        loadInfo()
        initMomentsBlogText()
        initAppStatus()
        initPaymentStatus(AppStatusManager.getInstance().appStatusLiveData.value)
        initVerify()
        checkProfileHide()
        initPaymentPlan()
        if (UserManager.getInstance().user?.isGold == true) {
            llContent.removeView(lnlMyPremium)
            llContent.addView(lnlMyPremium, llContent.childCount - 1)
        }
        // The upgrade hint on live support appears for non-gold users whose expiredDate is at
        // least a week old, and only under new_live_support.
        tvLiveSupportUpgrade.visible(
            (UserManager.getInstance().user?.isGold == false
                    && DateUtils.isTimestampWeekOld(UserManager.getInstance().user?.expiredDate ?: 0))
                    && boolean__(CommonR.bool.new_live_support)
        )
    }

    /**
     * The innovator badge follows isApprovedIdea. The income tag shows when the helper functions
     * accept either an income or a multi-millionaire verification for the gender. The quality tag
     * follows advanced verification.
     */
    private fun initVerify() {
        if (userInfo.isApprovedIdea()) {
            ivInnovator.visible()
        } else {
            ivInnovator.gone()
        }

        tvVerifyIncome.visible(
            userNeedShowVerifyIncomeIcon(userInfo.incomeVerified(), userInfo.gender)
                    || userNeedShowVerifyMIcon(userInfo.multiMillionaireVerified(), userInfo.gender)
        )
        tvQualitySingle.visible(userNeedShowQualitySingleIcon(userInfo.isVerifiedAdvanced()))

        updateVerify()
    }

    private fun initVipItem() {
        lnlVIP.visible(
            TypeConfig.getInstance().isMale(userInfo.gender)
                    && userInfo.location.countryId == "237"
                    && (userInfo.income >= 23 && boolean__(CommonR.bool.app_has_vip_concierge))
        )
    }

    /**
     * Lists the content kinds enabled in this build and joins them into prose. Moments and the
     * companion label are added unconditionally, so there are at least two items and one comma.
     * Example: "A, B, C" becomes "A, B and C" by replacing the last comma with " and".
     */
    private fun initMomentsBlogText() {
        val msg = mutableListOf<String>().apply {
            if (boolean__(CommonR.bool.app_has_blog)) {
                add(string(CommonR.string.blogs_upper))
            }
            add(string(CommonR.string.moments_upper))
            if (boolean__(CommonR.bool.moment_need_video_tab)) {
                add(string(CommonR.string.videos))
            }
            if (boolean__(CommonR.bool.moment_need_luxury_tab)) {
                add("Luxuries")
            }
            add(string(CommonR.string.label_companion_tab))
        }.joinToString()
        tvBlogAndMoment.text =
            msg.replaceRange(msg.lastIndexOf(","), msg.lastIndexOf(",") + 1, " and")
    }

    /**
     * Chooses the upsell area. Gold users get the gold tag and the renewal row, with all upsell
     * views hidden. For other users, the update-payment row replaces the promotions only when
     * needPay is 1 and the app is down or disabled. Otherwise one promotion is picked in the order
     * half-price, bisexual day, big save, default banner. A null status counts as not needing
     * payment.
     */
    private fun initPaymentStatus(appStatus: AppStatusEntity?) {
        if (userInfo.isGold) {
            upgradeBannerLayer.gone()
            tvGold.visible()
            lnlUpdatePayment.gone()
            flBisexualDay.gone()
            lnlBigSave.gone()
            initRenewView()
            updateVerify()
            // 如果升级文案消失，则默认情况下靠近上方的元素
            barrier.setDpMargin(0)
        } else {
            tvGold.gone()
            updateVerify()
            lnlRestore.gone()
            if ((appStatus?.downStatus != 1 && appStatus?.disableStatus != 1) || appStatus?.needPay != 1) {
                if (PaymentPlanManager.getInstance().isHalfPricePromoing
                    && !PaymentPlanManager.getInstance().hasBuyHalfPrice()
                ) {
                    upgradeBannerLayer.visible()
                    lnlUpdatePayment.gone()
                    flBisexualDay.gone()
                } else if (PaymentPlanManager.getInstance().isBisexualDayPromoing) {
                    upgradeBannerLayer.gone()
                    lnlUpdatePayment.gone()
                    flBisexualDay.visible()
                } else if (PaymentPlanManager.getInstance().isBigSavePromoing) {
                    upgradeBannerLayer.gone()
                    lnlUpdatePayment.gone()
                    flBisexualDay.gone()
                    lnlBigSave.visible()
                } else {
                    upgradeBannerLayer.visible()
                    lnlUpdatePayment.gone()
                    flBisexualDay.gone()
                }

                // During the LGBT month, the banner uses the themed background and light indicator
                // colours.
                if (userInfo.isLgbtMonth()) {
                    upgradeBanner.setBackgroundResource(R.drawable.icon_bisexual_day_banner_bg)
                    upgradeBanner.setIndicatorNormalColor(color(CommonR.color.color_c4c4c4))
                    upgradeBanner.setIndicatorSelectedColor(color(CommonR.color.white))
                }
                // This branch sets a 28dp barrier margin for the upgrade area; the gold branch
                // sets 0.
                barrier.setDpMargin(28)
            } else {
                lnlUpdatePayment.visible()
                upgradeBannerLayer.gone()
                flBisexualDay.gone()
                lnlBigSave.gone()
            }
        }
        // Repeated here so that membership changes applied through payment or expiry events also
        // update the bonus row.
        if (boolean__(CommonR.bool.is_owd_app)) {
            if (UserManager.getInstance().user?.isGold != true && UserManager.getInstance().user?.status == 1) {
                lnlFeedbackBonus.visible()
            } else {
                lnlFeedbackBonus.gone()
            }
        } else
            lnlFeedbackBonus.gone()
    }

    /**
     * Remaining days default to 1 when no user is cached. One day or less uses the one-day text;
     * otherwise "N DAYS." is formatted in. The restore row shows for gold users without auto-renew
     * when at most 3 days are left after a weekly payment, or at most 7 days otherwise. Example: 5
     * days left shows the row for a non-weekly payment but not for a weekly one.
     */
    private fun initRenewView() {
        val autoRenewDay: Int? = UserManager.getInstance().user?.remainingDay ?: 1
        if (autoRenewDay!! <= 1) {
            restoreTips.text = string(R.string.label_dialog_renew_left_one_day_tip)
        } else {
            restoreTips.text = String.format(
                string(CommonR.string.label_payment_restore_title_sort),
                "$autoRenewDay DAYS."
            )
        }
        if (userInfo.lastPaymentIsWeek()) {
            lnlRestore.visible(
                userInfo.autoRenew == 0 && userInfo.isGold && autoRenewDay
                        <= 3
            )
        } else {
            lnlRestore.visible(
                userInfo.autoRenew == 0 && userInfo.isGold && autoRenewDay
                        <= 7
            )
        }
    }

    /**
     * Removes existing observers first, so loadView can call this repeatedly without duplicates.
     * The plan observer keeps the banner list and promotion rows in step with the active
     * promotion. The banner-load observer uses a downloaded bitmap as the banner background during
     * half-price or big-save promotions.
     */
    private fun initPaymentPlan() {
        PaymentPlanManager.getInstance().paymentPlanLiveData.removeObservers(this)
        PaymentPlanManager.getInstance().profileBannerLoadStatus.removeObservers(this)
        PaymentPlanManager.getInstance().paymentPlanLiveData.observe(this) { paymentPlanEntity ->
            var hasADPlan = false
            // hasADPlan records whether a type 4 page is already in the list, so the page is
            // inserted at most once and removed only when present.
            profileUpgradeBeanList.forEach {
                if (it.type == 4) {
                    hasADPlan = true
                }
            }
            if (PaymentPlanManager.getInstance().isHalfPricePromoing
                && !PaymentPlanManager.getInstance().hasBuyHalfPrice()
            ) {
                if (!hasADPlan) {
                    profileUpgradeBeanList.add(
                        0,
                        MeUpgradeBannerBean().apply {
                            type = 4
                        })
                    meUpgradeBannerAdapter?.notifyItemInserted(0)
                }
                tvBannerUpgrade.text = string(CommonR.string.label_play_less_now)
            } else if (PaymentPlanManager.getInstance().isBisexualDayPromoing) {
                upgradeBannerLayer.gone()
                lnlBigSave.gone()
                if (userInfo.isGold) {
                    flBisexualDay.gone()
                } else {
                    flBisexualDay.visible()
                }
            } else if (PaymentPlanManager.getInstance().isBigSavePromoing) {
                upgradeBannerLayer.gone()
                flBisexualDay.gone()
                if (userInfo.isGold) {
                    lnlBigSave.gone()
                } else {
                    lnlBigSave.visible()
                }
                tvSaveBigOffer.text = String.format(
                    getString(R.string.label_offer_ends_in),
                    DateUtils.secToTime(paymentPlanEntity.promo.remainingTime)
                )

                // Each plan's per-day price is its price divided by the plan's days plus its free
                // days; for example, the monthly plan divides by 30 + freeMonthDays. The cheapest
                // of the three is shown.
                val dayPrice1 = paymentPlanEntity.promoPlan.android.r1mPrice/(30 + paymentPlanEntity.promo.freeMonthDays)
                val dayPrice2 = paymentPlanEntity.promoPlan.android.r3mPrice/(90 + paymentPlanEntity.promo.freeQuarterDays)
                val dayPrice3 = paymentPlanEntity.promoPlan.android.r6mPrice/(180 + paymentPlanEntity.promo.freeHalfyearDays)
                val minValue = listOf(dayPrice1, dayPrice2, dayPrice3).sorted().first()
                // The literal "$" prefix and FLOOR rounding cut values to at most two decimals:
                // 0.8371 is shown as "$0.83" and 0.8 as "$0.8".
                val df = DecimalFormat("$0.##");
                df.roundingMode = RoundingMode.FLOOR
                tvDayPrice.text = String.format(
                    string(R.string.label_save_end_from),
                    df.format(minValue)
                )
            } else {
                lnlBigSave.gone()
                if (userInfo.isGold) {
                    upgradeBannerLayer.gone()
                } else {
                    upgradeBannerLayer.visible()
                }

                // Outside any promotion, the half-price page is removed and the whole adapter is
                // refreshed.
                if (hasADPlan) {
                    profileUpgradeBeanList.removeAll{ it.type == 4}
                    meUpgradeBannerAdapter?.notifyDataSetChanged()
                }
                tvBannerUpgrade.text =
                    string(CommonR.string.label_upgrade_now)
                upgradeBanner.setBackgroundColor(Color.WHITE)
                if (userInfo.isLgbtMonth()) {
                    upgradeBanner.setBackgroundResource(R.drawable.icon_bisexual_day_banner_bg)
                    upgradeBanner.setIndicatorNormalColor(color(CommonR.color.color_c4c4c4))
                    upgradeBanner.setIndicatorSelectedColor(color(CommonR.color.white))
                }
            }

            // Re-applied after every branch, so the LGBT month background replaces the white
            // background set above.
            if (userInfo.isLgbtMonth()) {
                upgradeBanner.setBackgroundResource(R.drawable.icon_bisexual_day_banner_bg)
                upgradeBanner.setIndicatorNormalColor(color(CommonR.color.color_c4c4c4))
                upgradeBanner.setIndicatorSelectedColor(color(CommonR.color.white))
            }
        }

        PaymentPlanManager.getInstance().profileBannerLoadStatus.observe(this) { resource ->
            if ((PaymentPlanManager.getInstance().isHalfPricePromoing || PaymentPlanManager.getInstance().isBigSavePromoing) && resource != null) {
                upgradeBanner.background = BitmapDrawable(resources, resource)
            }
        }

        // Applied once immediately as well, before any plan value arrives.
        if (userInfo.isLgbtMonth()) {
            upgradeBanner.setBackgroundResource(R.drawable.icon_bisexual_day_banner_bg)
            upgradeBanner.setIndicatorNormalColor(color(CommonR.color.color_c4c4c4))
            upgradeBanner.setIndicatorSelectedColor(color(CommonR.color.white))
        }
    }

    /**
     * Shows the unhide strip when everything is hidden, and the partial-hide label when some
     * visibility setting is active but not everything is hidden. It then refreshes the avatar
     * overlay.
     */
    private fun checkProfileHide() {
        //显示隐藏条
        unHideProfileLayer.visible(userInfo.hideAll())
        //隐藏部分信息
        tvPartiallyHide.visible(
            (userInfo.hiddenGender != 0 || userInfo.isShowLikeOnly()
                    || userInfo.isShowLikeAndPremium()
                    || userInfo.isShowSameSTD())
                    && !userInfo.hideAll()
        )
        if (userInfo.hideAll()) {
            tvHideProfile.text = string(R.string.label_hide_profile).uppercase()
            tvHideProfile.visible()
        }
        loadAvatarLayer()
    }

    private fun loadInfo() {
        // Example: username "abc" at age 30 is shown as "ABC, 30".
        tvUserName.text = "${userInfo.username.uppercase()}, ${userInfo.age}"
    }

    /**
     * Acts only when there are photos. A hidden profile gets the hidden background; otherwise the
     * pending background is used, and the unhide strip shows when the first photo's status is 0.
     * The pending label stays hidden in both branches.
     */
    private fun loadAvatarLayer() {
        if (userInfo.photos.isNotEmpty()) {
            if (userInfo.isMyProfileHidden()) {
                ivHideProfileBg.setBackgroundResource(R.drawable.shape_hide_profile_bg)
                tvAvatarPending.gone()
            } else {
                ivHideProfileBg.setBackgroundResource(R.drawable.shape_pending_profile_bg)
                unHideProfileLayer.visible(userInfo.photos[0].status == 0)
                tvAvatarPending.gone()
                if (userInfo.photos[0].status == 0) {
                    tvHideProfile.text = string(R.string.pending).uppercase()
                    tvHideProfile.gone()
                }
            }
        }
    }

    /**
     * Without photos, the avatar field is loaded; otherwise the first photo is loaded with its
     * crop info, after the overlay is refreshed. Both paths use the circular option and the same
     * placeholder for loading and errors.
     */
    private fun loadAvatar() {
        val placeHolder = CommonR.drawable.svg_man_circle
        if (userInfo.photos.isEmpty()) {
            ivAvatar.load(
                path = userInfo.avatar,
                option = "option_circle",
                isCircle = true,
                placeholder = placeHolder,
                error = placeHolder
            )
        } else {
            loadAvatarLayer()
            ivAvatar.load(
                path = userInfo.photos[0].url,
                option = "option_circle",
                isCircle = true,
                placeholder = placeHolder,
                error = placeHolder,
                cropInfo = userInfo.photos[0].cropInfo
            )
        }
    }

    /**
     * Handles photos picked on another screen, for photo type 1100 only. It takes the first
     * selection's GalleryModel path, compresses the file and uploads the result with the event's
     * about text. Compression errors are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedMutableEvent(event: SelectedMutablePhotoEvent) {
        if (event.photoType == 1100) {//头像
            val path = (event.photos[0] as GalleryModel).path
            path?.let {
                ImageCompressorUtils.compressByCompressor(path, object :
                    ImageCompressorUtils.Callback<File?> {
                    override fun onStart() {

                    }

                    override fun onSuccess(result: File?) {
                        Flog.d("compress success")
                        result?.let {
                            uploadPhoto(
                                uploadFile = it,
                                about = event.about
                            )
                        }
                    }

                    override fun onError(throwable: Throwable?) {

                    }

                })
            }

        }
    }

    private fun uploadPhoto(uploadFile: File, about: String?) {
        // Builds a multipart form. The file part is named "IMG_" plus the current milliseconds,
        // photoType and angle are fixed at "1" and "0", and the about text is added only when it
        // is non-empty.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val fileBody = uploadFile.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        builder.addFormDataPart(
            "file",
            "IMG_" + System.currentTimeMillis(),
            fileBody
        )
        builder.addFormDataPart("photoType", "1")
        builder.addFormDataPart("angle", "0")
        if (!about.isNullOrEmpty()) {
            builder.addFormDataPart("about", about)
        }

        // Sends only the parts of the built body.
        ApiService.api.uploadPicture(builder.build().parts)
            .compose(RxUtil.ioMain())
            .compose(this.withLoading())
            .subscribe(
                HttpResultSubscriber(
                    success = {
                        if (it.isNotEmpty()) {
                            // The cached user may have been replaced since this tab loaded.
                            UserManager.getInstance().user?.let { user -> userInfo = user }
                            // Returned photos are appended to the user's list, which is then
                            // saved. If that leaves exactly one photo, it becomes the avatar and
                            // the header reloads.
                            userInfo.photos.addAll(it)
                            UserManager.getInstance().saveUser()
                            if (userInfo.photos.size == 1) {
                                userInfo.photos[0].avatar = true
                                loadAvatar()
                            }
                        }
                    },
                    error = { ToastUtils.textToast(it.message) }
                )
            )
    }

    /**
     * Reloads the avatar after another screen changed it, taking the cached user first when there
     * is one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAvatarEvent(event: ChangeAvatarEvent) {
        val user = UserManager.getInstance().user
        if (user != null) {
            userInfo = user
        }
        loadAvatar()
    }

    /**
     * Only an edit of the avatar photo is applied, by replacing the first photo and reloading the
     * avatar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoEditEvent(event: EditPhotoEvent) {
        if (event.photoEntity.avatar) {
            userInfo.photos[0] = event.photoEntity
            loadAvatar()
        }
    }

    /**
     * After basic info changes, takes the cached user, applies the new location when the event
     * carries one, and redraws the name, age and avatar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateBasicInfo(event: UpdateBasicInfoSuccessEvent) {
        val user = UserManager.getInstance().user
        if (user != null) {
            userInfo = user
        }
        if (event.locationEntity != null) {
            userInfo.location = event.locationEntity!!
        }
        loadInfo()
        loadAvatar()
    }

    /**
     * Re-evaluates the hide strip and labels from the cached user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun profileHideChangeEvent(event: ProfileHideChangeEvent) {
        val user = UserManager.getInstance().user
        if (user != null) {
            userInfo = user
        }
        checkProfileHide()
    }

    //支付成功
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        // Marks the local user as a member with auto-renew on, then redraws the tab and refreshes
        // boost data.
        userInfo.member = 1
        userInfo.autoRenew = 1
        refreshUserState()
    }

    //会员过期
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Only an event with expired set to true clears membership and auto-renew locally before
        // the same refresh.
        if (event.expired) {
            userInfo.member = 0
            userInfo.autoRenew = 0
            refreshUserState()
        }
    }

    /**
     * Redraws from the modified userInfo without a profile request, then asks BoostManager to
     * reload; its LiveData update redraws the boost row.
     */
    private fun refreshUserState() {
        loadView()
        BoostManager.getInstance().requestBoostInfo(this)
    }

    /**
     * Boost changes made elsewhere trigger the same reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bootEvent(event: UpdateBoostEvent) {
        BoostManager.getInstance().requestBoostInfo(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatePhotoListEvent(event: UpdatePhotoListEvent) {
        // Inside this branch isRefresh is true, so !isRefresh passes false and the profile reloads
        // without the loading view.
        if (event.isRefresh) {
            requestProfileInfo(!event.isRefresh)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateStuffProfileEvent(event: UpdateStuffProfileEvent) {
        // Fires when the pet field changes to the first pet option. The prompt to upload pet
        // photos appears only once, because the flag is stored right after the dialog is shown.
        if (event.type == "user[pet]" && TypeConfig.getInstance().typePets.data[0]?.key == event.id) {
            if (SharedPreferenceUtil.get("showedPetChangeTips", false)) {
                return
            }
            CustomAlertDialog(requireContext(),
                content = "Unleash the cuteness! Spread joy by uploading photos of your beloved pets.",
                rightText = "GO TO PET ALBUM",
                leftText = "NOT NOW",
                rightAction = {
                    go("/user/managePhoto", param = { withInt("photo_type", 12) })
                }).show()

            SharedPreferenceUtil.put("showedPetChangeTips", true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun lightUpPrideMonthEvent(event: LightUpPrideMonthEvent) {
        // Only events from the main screen show the success popup. The window is dimmed to 0.4
        // alpha while the popup is open and restored to 1 on dismiss.
        if (event.from == "KEY_OPEN_FROM_MAIN") {
            activity?.let {
                GetPrideMonthSuccessPopWindow(it).apply {
                    setOnDismissListener {
                        val lp1 = requireActivity().window.attributes
                        lp1.alpha = 1f
                        requireActivity().window.attributes = lp1
                    }
                    if (!isShowing) {
                        showAtLocation(
                            mRoot,
                            Gravity.CENTER, 0, 0
                        )
                        val lp = requireActivity().window.attributes
                        lp.alpha = 0.4f
                        requireActivity().window.attributes = lp
                    }
                }
            }
        }
        // Every event lights the badge locally and redraws the pride and verify icons.
        userInfo.lgbtMonth?.gotPrideBadge = 1
        initLgbtIcon()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileScoreEvent) {
        getUserProfileScore()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The request is made only in builds with has_bottle_draft. The count is parsed from the
     * message text; a missing or non-numeric message becomes 0, because the empty string also
     * fails toInt.
     */
    private fun getBeachBottle() {
        if (boolean__(CommonR.bool.has_bottle_draft)) {
            ApiService.api.getBeachBottle()
                .compose(RxUtil.ioMain())
                .subscribe(ResultSubscriber(
                    this,
                    success = {
                        beachBottleCount = try {
                            it.msg.orEmpty().toInt()
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                            0
                        }
                    },
                    error = { }
                )
                )
        }
    }

    /**
     * Releases the banner and removes the EventBus subscription made in initView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        upgradeBanner.destroy()
        EventBusHelper.unregister(this)
    }

    private fun initDatingGallery(){

    }

    /**
     * Touch listener that keeps the parent of a ViewGroup from intercepting its gesture; views
     * that are not ViewGroups are left alone.
     */
    class DisInterceptTouchListener : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            if (view !is ViewGroup) {
                return false
            }
            when (event.action) {
                // On down, the parent is told not to intercept, the event is passed to the view's
                // own onTouchEvent, and true is returned so the listener receives the rest of the
                // gesture.
                MotionEvent.ACTION_DOWN -> {
                    view.parent.requestDisallowInterceptTouchEvent(true)
                    view.onTouchEvent(event)
                    return true
                }
                // Each move renews the request; up or cancel releases it, so the parent can
                // intercept again.
                MotionEvent.ACTION_MOVE -> view.parent.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.parent.requestDisallowInterceptTouchEvent(
                    false
                )
            }
            // Returning false for the other events lets the view's own onTouchEvent handle them as
            // usual.
            return false
        }
    }
}
