/*
 * Builds the settings screen: it binds each row of the layout and sends taps either to pages
 * inside the settings container (through settingViewModel.currentPage) or to separate routes,
 * browsers and dialogs, logging analytics events on many taps. User state comes from UserManager.
 * A snapshot kept in userInfo drives the upgrade banner and the Google row, while the other rows
 * read the current user each time they run. Google binding, sign-out and the wink setting call
 * ApiService through RxUtil.ioMain and an HttpResultSubscriber tied to this fragment. EventBus
 * events refresh the privacy title, the upgrade banner and the scroll position, so the
 * registration at the end of initView pairs with the unregistration in onDestroy.
 */
package com.ralrofen.setting.fragment

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BadgeEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.dialog.UpdateVersionDialog
import com.ralrofen.common.event.BackToTopSettingEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.ProfileHideChangeEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.Host
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.RightArrowItem
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import com.ralrofen.setting.activity.OtherPlatformsActivity
import com.ralrofen.setting.dialog.ConfirmPasswordDialog
import java.util.Calendar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registered with ARouter under this path, so other code can create the fragment by route instead
 * of by class.
 */
@Route(path = "/setting/setting_fragment")
class SettingFragment : BaseSettingFragment() {
    private val upgradeBanner by bind<LinearLayout>(R.id.ll_upgrade)
    private val privacy by bind<RightArrowItem>(R.id.privacy)
    private val changeEmail by bind<RightArrowItem>(R.id.change_email)
    private val changePassword by bind<RightArrowItem>(R.id.change_password)
    private val changePhoneNumber by bind<RightArrowItem>(R.id.change_phone_number)
    private val changeWink by bind<RightArrowItem>(R.id.change_wink)
    private val faq by bind<RightArrowItem>(R.id.faq)
    private val fontSize by bind<RightArrowItem>(R.id.fontSize)
    private val feedback by bind<RightArrowItem>(R.id.feedback)
    private val advice by bind<RightArrowItem>(R.id.tips)
    private val payments by bind<RightArrowItem>(R.id.payments)
    private val privateNotes by bind<RightArrowItem>(R.id.privateNote)
    private val rate by bind<RightArrowItem>(R.id.rate)
    private val signOut by bind<RightArrowItem>(R.id.sign_out)
    private val deleteAccount by bind<RightArrowItem>(R.id.deleteAccount)
    private val blockUser by bind<RightArrowItem>(R.id.blockUser)
    private val hideMember by bind<RightArrowItem>(R.id.hideMember)
    private val hideMessage by bind<RightArrowItem>(R.id.hideMessage)
    private val resetPasses by bind<RightArrowItem>(R.id.resetPasses)
    private val message by bind<RightArrowItem>(R.id.message)
    private val customWink by bind<RightArrowItem>(R.id.customWink)
    private val privacySafeGuarder by bind<RightArrowItem>(R.id.privacySafeguarder)
    private val discreetIcon by bind<RightArrowItem>(R.id.discreet_icon)
    private val communityGuidelines by bind<RightArrowItem>(R.id.communityGuidelines)
    private val lnlRenew by bind<View>(R.id.lnlRenew)
    private val raiGoogle by bind<RightArrowItem>(R.id.raiGoogle)
    private val svRoot by bind<ScrollView>(R.id.sv_root)
    private val agreement by bind<RightArrowItem>(R.id.agreement)
    private val policy by bind<RightArrowItem>(R.id.policy)
    private val versionUpdate by bind<RightArrowItem>(R.id.version_update)
    private val otherPlatforms by bind<RightArrowItem>(R.id.otherPlatforms)
    private val noticeCollection by bind<RightArrowItem>(R.id.noticeCollection)
    private val llNotShareInformation by bind<LinearLayout>(R.id.llNotShareInformation)
    internal val controlWink by bind<RightCheckItem>(R.id.check_item)
    private val controlWinkTip by bind<TextView>(R.id.item_tips)
    private val copyRight by bind<TextView>(R.id.tv_copy_right)

    /**
     * Snapshot of the user taken in initView. The Google bind and unbind calls change it and write
     * it back to UserManager. dealUpgradeBanner and initGoogle read it instead of the live user.
     */
    private var userInfo: UserEntity? = null
    private var isGoToRenewPage = false

    /**
     * REQUEST_CODE_GOOGLE is passed to the Google login route and matched again in
     * onActivityResult.
     */
    companion object {
        private const val REQUEST_CODE_FB = 1000
        private const val REQUEST_CODE_GOOGLE = 1001
    }

    override fun getTitle(): String {
        return string(com.ralrofen.common.R.string.setting_title)
    }

    override fun getLayoutResId(): Int {
        return R.layout.frg_setting
    }

    override fun onResume() {
        super.onResume()
        if (isGoToRenewPage) {
            isGoToRenewPage = false
            UserManager.getInstance().requestProfileInfo()
        }
    }

    override fun clickBarDone() {

    }

    /**
     * An empty label and the empty clickBarDone above leave this screen without a working done
     * action in the bar.
     */
    override fun getDone(): String {
        return ""
    }

    override fun initView(root: View) {
        // This must be set before dealUpgradeBanner and initGoogle run, because both read the
        // snapshot.
        userInfo = UserManager.getInstance().user
        dealUpgradeBanner()
        upgradeBanner.click {
            goUpgrade(openFrom = "Settings_Upgrade_Myself")
            AnalysisHelper.logEvent("Setting_Upgrade_Myself")
        }
        initPrivacyItem()
        initGoogle()
        // Visibility comes from a bool resource, so each build flavor decides whether this row
        // exists.
        changePhoneNumber.visible(boolean(com.ralrofen.common.R.bool.need_change_phone_number))
        // These rows change the page shown inside the settings container through the shared view
        // model, while most other rows open a separate route with go.
        changePhoneNumber.click { settingViewModel.currentPage.value = "/setting/setting_phone_number" }
        changeEmail.click { settingViewModel.currentPage.value = "/setting/setting_change_email" }
        changePassword.click { settingViewModel.currentPage.value = "/setting/setting_change_password" }
        changeWink.click { settingViewModel.currentPage.value = "/setting/setting_wink" }
        faq.click {
            go("/setting/help_fqa")
            AnalysisHelper.logEvent("View_HelpCenter")
        }
        blockUser.click {
            // All three list rows open the same block_list route, and the postcard passed as param
            // picks which list it shows.
            go("/setting/block_list", param = BlockListJumpPage0Postcard)
            AnalysisHelper.logEvent("View_Blocked_Users")
        }
        hideMember.click {
            go("/setting/block_list", param = BlockListJumpPage1Postcard)
            AnalysisHelper.logEvent("View_Hidden_Users")
        }
        hideMessage.click {
            if(boolean(com.ralrofen.common.R.bool.hidden_messaging_have_new_style)) {
                go("/setting/block_list", param = BlockListJumpPage2Postcard)
            } else {
                go("/setting/block_list", param = BlockListJumpPage2Postcard)
            }
        }
        resetPasses.click {
            go("/setting/reset_passes")
            AnalysisHelper.logEvent("View_Reset_Passes")
        }
        feedback.click {
            go("/setting/feedback")
            AnalysisHelper.logEvent("View_Feedback")
        }
        agreement.click {
            // The link is a fixed host plus a path taken from a string resource. The browser title
            // comes from the matching label.
            jumpPhoneBrowser(requireContext(), "https://www.site.example/${string(com.ralrofen.common.R.string.serviceAgreement_url)}", string(com.ralrofen.common.R.string.label_service_agreement))
        }
        policy.click {
            jumpPhoneBrowser(requireContext(), "https://www.site.example/${string(com.ralrofen.common.R.string.privacyPolicy_url)}", string(com.ralrofen.common.R.string.label_privacy_policy))
        }
        var s = getString(com.ralrofen.common.R.string.setting_about_version, AppUtil.versionName)
        // When the API host string contains this marker, the version text gets a visible test
        // suffix.
        if (Host.API_URL.contains("masonvips")) s += "--(test)"
        versionUpdate.setArrowTitle(s)
        versionUpdate.click {
            // The loading indicator shown here is dismissed in both the success and failure
            // listeners of googleUpdate.
            showLoading()
            googleUpdate()
        }

        otherPlatforms.click {
            activity?.also { activity ->
                startActivity(Intent(activity, OtherPlatformsActivity::class.java))
            }
        }
        noticeCollection.click {
            jumpPhoneBrowser(requireContext(), "https://www.site.example/noteOfCollection", string(com.ralrofen.common.R.string.setting_title_notice_collection))
        }
        llNotShareInformation.click {
            jumpPhoneBrowser(requireContext(), "https://www.site.example/noSellOrShare", string(com.ralrofen.common.R.string.setting_title_not_share_information))
        }

        findViewById<View>(R.id.raPushNotification).click {
            go("/setting/pushNotification")
            AnalysisHelper.logEvent("View_PushNotification")
        }
        findViewById<View>(R.id.raInAppNotification).click {
            go("/setting/inAppPushNotification")
            AnalysisHelper.logEvent("View_InAppNotification")
        }
        val currentTime = System.currentTimeMillis()
        copyRight.text = string(com.ralrofen.common.R.string.setting_about_copyRight, string(com.ralrofen.common.R.string.setting_about_copyRight_since), Calendar.getInstance()[Calendar.YEAR].toString())
        // With no stored time the default is currentTime, so the difference is 0 and the badge
        // shows. It keeps showing on every visit until the row is tapped.
        val lastTime = (SharedPreferenceUtil["KEY_SHOW_APP_AUTO_MESSAGE_NEW_TIME", currentTime] as Number).toLong()
        message.click {
            message.showNew(false)
            go("/setting/set_auto_message")
            // The stored value is the time captured when this view was built, not the moment of
            // the tap. On later visits the badge depends on how far that stored time lies behind
            // the new currentTime.
            SharedPreferenceUtil.put("KEY_SHOW_APP_AUTO_MESSAGE_NEW_TIME", currentTime, false)
        }
        // the "new" badge stays for two days after it was first shown
        if (currentTime - lastTime >= DateUtils.ONE_DAY_TIME * 2) {
            message.showNew(false)
        } else {
            message.showNew(true)
        }

        // The custom wink row is hidden whatever the configuration.
        customWink.gone()

        if (boolean(com.ralrofen.libs.R.bool.app_can_change_text_size_in_app)) {
            fontSize.visible()
            // Same badge timing as the auto-message row, kept under its own preference key.
            val lastTimeShowFontSizeNew = (SharedPreferenceUtil["KEY_SHOW_TEXT_SIZE_NEW_TIME", currentTime] as Number).toLong()
            fontSize.click {
                go("/setting/fontSize")
                fontSize.showNew(false)
                SharedPreferenceUtil.put("KEY_SHOW_TEXT_SIZE_NEW_TIME", currentTime, false)
            }
            if (currentTime - lastTimeShowFontSizeNew >= DateUtils.ONE_DAY_TIME * 2) {
                fontSize.showNew(false)
            } else {
                fontSize.showNew(true)
            }
        }
        // Only one specific application package id shows the discreet icon row. Every other
        // package hides it.
        if (requireActivity().packageName == "com.stddating.positivesingles") {
            discreetIcon.visible()
            discreetIcon.click {
                go("/tabAppCenter/discreet_icons")
            }
        } else {
            discreetIcon.gone()
        }

        advice.click {
            go("/setting/advice")
        }

        payments.click {
            go("/setting/payment_history_list")
            AnalysisHelper.logEvent("View_Payments")
        }

        privateNotes.click {
            go("/setting/private_note")
            AnalysisHelper.logEvent("View_PrivateNotes")
        }

        rate.click {
            RateUsDialog(requireContext()).show()
        }
        signOut.click {
            CustomAlertDialog(
                requireContext(),
                title = string(com.ralrofen.common.R.string.setting_sign_out_title),
                canceledOutSide = false,
                leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                rightText = string(com.ralrofen.common.R.string.label_exit_app),
                leftAction = {
                    AnalysisHelper.logEvent("Settings_SignOut_Cancel")
                },
                rightAction = {
                    AnalysisHelper.logEvent("Settings_SignOut_Exit")
                    signOut()
                }
            ).show()
        }
        deleteAccount.click {
            // The typed password is checked by the server first; on success the disable-account
            // screen opens with it (and leads on to deleting).
            ConfirmPasswordDialog(requireActivity(), confirm = ConfirmPasswordCallback(this)).show()
        }
        lnlRenew.click {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(string(com.ralrofen.common.R.string.label_play_store_subscription_url))))
            AnalysisHelper.logEvent("Expiring_Settings_Banner_Click")
        }
        // Observed with the fragment as lifecycle owner, so initRenew runs again on each change of
        // the auto-renew value while the fragment is active.
        UserManager.getInstance().autoRenewLiveData.observe(this,{ initRenew() })

        controlWink.apply {
            titleView.text = string(com.ralrofen.common.R.string.label_control_wink)
            // The check box itself ignores touches, so only the row's click handler below changes
            // its state, through setChecked.
            checkView.isEnabled = false
            checkView.isClickable = false
            // A missing user counts as not gold here, so the row shows the gold requirement.
            needGold(UserManager.getInstance().user?.isGold != true)
            click {
                val user = UserManager.getInstance().user
                if (user?.isGold == true) {
                    showLoading()
                    // Toggle trace: if the cached value is "1" (box unchecked), open is true and
                    // updateWinkControl sends 0. On success the box becomes checked. If the value
                    // is "0", it sends 1.
                    updateWinkControl(UserManager.getInstance().user?.isOpenUserSendingWinks == "1")
                } else {
                    goUpgrade(openFrom = "Settings_Upgrade")
                }
            }
        }
        // A checked box means the stored value is "0". Any other value, or no user, leaves it
        // unchecked.
        controlWink.setChecked(UserManager.getInstance().user?.isOpenUserSendingWinks == "0")
        controlWinkTip.apply {
            text = string(com.ralrofen.common.R.string.label_control_wink_tips)
            val params = layoutParams as LinearLayout.LayoutParams
            // The tip's bottom margin is zeroed in code. The modified params object is set back on
            // the view.
            params.bottomMargin = 0
            setLayoutParams(params)
        }
        initRenew()
        initPrivacySafegaurder()
        initCommunityGuidelines()

        // EventBus starts delivering profile-hide, pay-success and back-to-top events from this
        // point. onDestroy unregisters.
        EventBusHelper.register(this)
    }

    private fun dealUpgradeBanner() {
        // When there is no snapshot user, the banner keeps whatever visibility the layout gives
        // it.
        userInfo?.let {
            if (it.isGold) {
                upgradeBanner.gone()
            } else {
                upgradeBanner.visible()
            }
        }
    }

    /**
     * Called during initView and again on each autoRenewLiveData change. The last line hides the
     * renew row.
     */
    private fun initRenew() {
        // expiredDate is multiplied by 1000 and compared with the clock in milliseconds. Integer
        // division by a day drops the fraction: 36 hours left gives 1 day, and under 24 hours
        // gives 0, which is then raised to 1.
        val countLeft = (UserManager.getInstance().user?.expiredDate ?: 0L) * 1000 - System.currentTimeMillis()
        var dayLeft = countLeft / DateUtils.ONE_DAY_TIME
        if (dayLeft == 0L) dayLeft = 1
        // A gold user without auto-renew gets a threshold of under 3 days when the last payment
        // was weekly, and under 7 days otherwise. Every other user gets false.
        val canShow = if (UserManager.getInstance().user?.lastPaymentIsWeek() == true && UserManager.getInstance().user?.autoRenew == 0 && UserManager.getInstance().user?.isGold == true) {
            dayLeft < 3
        } else if (UserManager.getInstance().user?.autoRenew == 0 && UserManager.getInstance().user?.isGold == true) {
            dayLeft < 7
        } else {
            false
        }
        lnlRenew.gone()
    }

    private fun initPrivacySafegaurder() {
        privacySafeGuarder.click {
            go("/setting/privacy_safe_guarder")
        }
        // The click listener is set whether or not the row is visible. A bool resource decides
        // visibility.
        privacySafeGuarder.visible(boolean(com.ralrofen.common.R.bool.app_has_privacy_safe_guarder))
    }

    private fun initCommunityGuidelines() {
        if (boolean(com.ralrofen.common.R.bool.setting_has_community_guidelines)) {
            communityGuidelines.visible()
        } else {
            communityGuidelines.gone()
        }
        communityGuidelines.click {
            // Opens the generic web page route. The postcard picks the community guidelines
            // content.
            go("/setting/web_page", param = CommunityGuidelinesPostcard)
            AnalysisHelper.logEvent("View_CommunityGuidelines")
        }
    }

    private fun initPrivacyItem() {
        privacy.click {
            settingViewModel.currentPage.value = "/setting/setting_privacy"
        }
        // The arrow title shows hidden or visible from the current user. ProfileHideChangeEvent
        // reruns this to refresh it.
        if (UserManager.getInstance().user?.isMyProfileHidden() == true) {
            privacy.setArrowTitle(string(com.ralrofen.common.R.string.label_hidden))
        } else {
            privacy.setArrowTitle(string(com.ralrofen.common.R.string.label_visible))
        }
    }

    private fun initGoogle() {
        val need = boolean(com.ralrofen.common.R.bool.need_google_login)
        raiGoogle.visible(need)
        // With an empty or null googleUid the row reads Connect. Otherwise it shows the Google
        // email, falling back to Connected only when the email is null.
        raiGoogle.setArrowTitle(if (TextUtils.isEmpty(userInfo?.googleUid)) string(com.ralrofen.common.R.string.label_Connect) else userInfo?.googleEmail
                    ?: string(com.ralrofen.common.R.string.label_Connected))
        raiGoogle.click {
            val isConnected = !TextUtils.isEmpty(userInfo?.googleUid)
            // the "OK" button sits on the cancel side when not connected
            CustomAlertDialog(
                requireContext(),
                title = string(if (isConnected) com.ralrofen.common.R.string.content_disconnect_google else com.ralrofen.common.R.string.content_connect_google),
                leftText = string(if (isConnected) com.ralrofen.libs.R.string.label_CANCEL else com.ralrofen.common.R.string.label_ok),
                leftBtnColor = com.ralrofen.common.R.color.color_999999,
                rightText = string(if (isConnected) com.ralrofen.common.R.string.label_ok else com.ralrofen.libs.R.string.label_CANCEL),
                rightBtnColor = com.ralrofen.libs.R.color.text_theme,
                leftAction = {
                    if (!isConnected) connectGoogle(isConnected)
                },
                rightAction = {
                    if (isConnected) connectGoogle(isConnected)
                }
            ).show()
        }
    }

    /**
     * Given the current connection state: connected unbinds through the API, while not connected
     * opens the Google login route for a result.
     */
    fun connectGoogle(connected: Boolean) {
        if (connected) {
            unBindGoogle()
        } else {
            // The login route is started with REQUEST_CODE_GOOGLE, and its uid and email come back
            // through onActivityResult into bindGoogle.
            go("/google/googleLogin", requireActivity(), REQUEST_CODE_GOOGLE)
        }
    }

    private fun bindGoogle(googleUId: String, googleEmail: String) {
        // On success the uid and email are stored in the snapshot, the snapshot is pushed to
        // UserManager, and initGoogle redraws the row title. On failure the server message is
        // shown as a toast.
        ApiService.api.bindGoogle(googleUId, googleEmail)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(object : HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                userInfo?.googleUid = googleUId
                userInfo?.googleEmail = googleEmail
                UserManager.getInstance().user = userInfo
                initGoogle()
            }, onFailed = {
                ToastUtils.textToast(it.message)
            }) {})
    }

    private fun unBindGoogle() {
        // The unbind mirrors bindGoogle. On success both fields are set to empty strings, so
        // initGoogle's empty check shows Connect again.
        ApiService.api.unbindGoogle()
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(object : HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                userInfo?.googleUid = ""
                userInfo?.googleEmail = ""
                UserManager.getInstance().user = userInfo
                initGoogle()
            }, onFailed = {
                ToastUtils.textToast(it.message)
            }) {})
    }

    fun signOut() {
        // On success the badge data is replaced with an empty BadgeEntity, UserManager signs out,
        // and the first-time flag, guide index and spark timer preferences are reset. On failure
        // only a toast appears.
        ApiService.api.signOut()
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(object : HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                boolean(com.ralrofen.common.R.bool.new_live_support)
                BadgeManager.getInstance().badgeLiveData.value = BadgeEntity()
                UserManager.getInstance().signOut()
                SharedPreferenceUtil.put("key_is_first_time", false)
                SharedPreferenceUtil.put("key_current_guide_view", 0)
                SharedPreferenceUtil.put("key_spark_timer", 0)
            }, onFailed = {
                ToastUtils.textToast(it.message)
            }) {})
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun profileHideChangeEvent(event: ProfileHideChangeEvent) {
        // Re-reads the hidden state so the privacy row's title matches the new profile visibility.
        initPrivacyItem()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        // dealUpgradeBanner reads the userInfo snapshot from initView, while the wink row reads
        // the current user from UserManager.
        dealUpgradeBanner()
        controlWink.needGold(UserManager.getInstance().user?.isGold == false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and the result code must equal REQUEST_CODE_GOOGLE, and the result
        // must carry data.
        if (requestCode == REQUEST_CODE_GOOGLE && resultCode == REQUEST_CODE_GOOGLE && data != null) {
            val uid = data.getStringExtra("uid")
            val email = data.getStringExtra("email")
            // An empty or missing uid skips the bind call.
            if (!TextUtils.isEmpty(uid)) {
                bindGoogle(uid!!, email!!)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSettingEvent(event: BackToTopSettingEvent) {
        // Scrolls the settings list back to the top when a BackToTopSettingEvent arrives.
        svRoot.scrollTo(0, 0)
    }

    private fun googleUpdate() {
        // Asks Play Core for update information. Each tap of the version row creates a new manager
        // and task.
        val mAppUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(requireContext())
        val appUpdateInfoTask: Task<AppUpdateInfo> = mAppUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            dismissLoading()
            // Only an available update that allows the immediate type opens the Play Store listing
            // directly. Every other answer, including no update, goes to goToAppStore.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context?.packageName))
                intent.setPackage("com.android.vending")
                startActivity(intent)
            } else {
                goToAppStore()
            }
        }
        // A failed lookup also goes to goToAppStore, after the loading indicator is dismissed.
        appUpdateInfoTask.addOnFailureListener {
            dismissLoading()
            goToAppStore()
        }
    }

    private fun goToAppStore() {
        // When the stored key_need_update_app flag equals 1, the Play Store listing opens. Any
        // other value, including the default 0, shows UpdateVersionDialog.
        if ((SharedPreferenceUtil["key_need_update_app", 0] as Number).toInt() == 1) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context?.packageName))
            intent.setPackage("com.android.vending")
            startActivity(intent)
        } else {
            UpdateVersionDialog(requireActivity()).show()
        }
    }

    private fun updateWinkControl(open: Boolean) {
        // The mapping is inverted: open true sends 0 and open false sends 1. The check box treats
        // "0" as checked.
        val needOpen = if (open) 0L else 1L
        // The box changes only after the server answers. On success with a true result it follows
        // the sent value; on a false result or failure it shows the cached user's (old) state.
        ApiService.api.setProfilePrivacy("is_open_user_sending_winks", needOpen)
                .compose(RxUtil.ioMain())
                .subscribe(object : HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                    dismissLoading()
                    if (it.result) UserManager.getInstance().user?.let { user ->
                        user.isOpenUserSendingWinks = needOpen.toString()
                        // Assigning the changed user back to UserManager stores the new wink
                        // value. The else branch of setChecked below also reads this value.
                        UserManager.getInstance().user = user
                    }
                    controlWink.setChecked(if (it.result) needOpen == 0L else UserManager.getInstance().user?.isOpenUserSendingWinks == "0")
                }, onFailed = {
                    ToastUtils.textToast(it.message)
                    dismissLoading()
                    controlWink.setChecked(UserManager.getInstance().user?.isOpenUserSendingWinks == "0")
                }) {})
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters from EventBus, pairing with the register call at the end of initView.
        EventBusHelper.unregister(this)
    }
}
