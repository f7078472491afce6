/*
 * Guides the user through video identity verification and launches either the recording flow or
 * the ID upload flow. initView reads the intent, then loads the gesture image in one of two ways:
 * from the intent's URL when a verify key is present, or from the API otherwise. It also wires the
 * spans, the buttons and the reject dialog. Both action buttons first pass checkMainPhoto, which
 * sends users without photos into a photo upload; that upload comes back through EventBus events
 * that start UploadPhotoService and drive an UploadingPopup. The activity registers on EventBus in
 * initView and unregisters in onDestroy, and a success event completes a forced-verification step
 * before finishing.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.VerifyGestureEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.VerifyFailTipDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.view.UploadingPopup
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

//互动指引页面
@Route(path = "/user/verifyIdByRecordGuide")
class VerifyIdByVideoGuideActivity : BaseActivity() {

    private val tvTip by bind<TextView>(R.id.tvTip)
    private val contactUs by bind<TextView>(R.id.contact_us)
    private val tvWhy by bind<TextView>(R.id.tvWhy)
    private val ivBack by bind<ImageView>(R.id.iv_back)
    internal val ivVerify by bind<ImageView>(R.id.ivVerify)
    private val btnContinue by bind<Button>(R.id.btnContinue)
    private val tvUploadId by bind<TextView>(R.id.tvUploadId)
    private val tvTitleTip by bind<TextView>(R.id.tv_v_photo_tips)
    internal val showLoading by bind<LottieAnimationView>(R.id.showLoading)
    /**
     * Set from the open_from extra, with "ME" as the fallback; ContactUsClick and the success
     * analytics event read it.
     */
    @JvmField
    internal var openFrom = ""
    /**
     * Empty means the gesture comes from the API and navigation leaves out the verify-key options;
     * non-empty means the intent supplies the gesture images.
     */
    internal var verifyKey = ""
    internal var gesturePic = ""
    internal var gestureVerticalPic = "" //竖屏手势
    /**
     * Filled only by the success callback of getGestureCode, so it stays null while the request is
     * pending or after it fails; Continue then passes null guide URLs.
     */
    @JvmField
    internal var verifyGestureEntity: VerifyGestureEntity? = null
    private var uploadingPopup: UploadingPopup? = null
    /**
     * Read from is_show_reject_dialog; true makes checkShowVerifyFailDialog ignore the stored tip
     * flag.
     */
    private var isShowRejectDialog = false

    /**
     * Built on the first tap of the why-link, not when the activity is created.
     */
    private val verifyTipsDialog by lazy { VerifyTipsDialog(this) }

    /**
     * Assigned in initView before checkShowVerifyFailDialog reads it; falls back to an empty
     * UserEntity when no user is held.
     */
    private lateinit var userInfo: UserEntity

    override fun getLayoutId() = R.layout.activity_verify_id_by_video_guide

    override fun initView() {
        tvTip.fixInsetsByPadding(WindowInsetsEdge.CONTENT, true)
        // The back icon is hidden only while the user is flagged for mandatory verification and
        // steps remain; onBackPressed applies the same test. A null user shows the icon.
        val showBackIcon = UserManager.getInstance().user?.mandatoryVerificationFlag != 1
                || ForceVerifyManager.getInstance().needForceVerifyStepCount <= 0
        ivBack.visible(showBackIcon)
        // Shrinks the button text for large user font scales: 1.125 gives 12sp, 1.25 gives 11sp
        // and anything above 1.25 gives 10sp. Scales such as 1.0 or 1.2 keep the layout size,
        // because the first two branches use exact float equality.
        if (UserManager.getInstance().userSetFontScale == 1.125f) {
            btnContinue.setTextSize(12f)
            tvUploadId.setTextSize(12f)
        } else if (UserManager.getInstance().userSetFontScale == 1.25f) {
            btnContinue.setTextSize(11f)
            tvUploadId.setTextSize(11f)
        } else if (UserManager.getInstance().userSetFontScale > 1.25f) {
            btnContinue.setTextSize(10f)
            tvUploadId.setTextSize(10f)
        }
        ivBack.click { finish() }
        userInfo = UserManager.getInstance().user ?: UserEntity()
        verifyKey = intent.getStringExtra("verify_key") ?: ""
        gesturePic = intent.getStringExtra("gesture_pic") ?: ""
        isShowRejectDialog = intent.getBooleanExtra("is_show_reject_dialog", false)
        // With no verify key the gesture image is requested from the server; otherwise the passed
        // URL is loaded, and the default guide drawable is shown if loading fails.
        if (verifyKey.isEmpty()) {
            getGestureCode()
        } else {
            Glide.with(this).load(gesturePic).error(R.drawable.icon_verify_video_guide).into(ivVerify)
        }
        // The vertical gesture URL is used only on the verify-key path of Continue.
        gestureVerticalPic = intent.getStringExtra("gesture_vertical_pic") ?: ""
        AnalysisHelper.logEvent("Verifications_Video help_Page_view")
        EventBusHelper.register(this)
        initListener()
        initTip()
        // Must come after the userInfo assignment above, because the check reads it.
        checkShowVerifyFailDialog()
        val curYear = string(com.ralrofen.common.R.string.setting_about_copyRight_since)
        tvTitleTip.setText(string(R.string.label_verify_by_video_or_id_tip_year, curYear))
    }

    /**
     * Skips the dialog when the stored tip flag is set, unless the intent asked for the reject
     * dialog. Otherwise it shows only when verified is 3 and the reason is non-blank; for example,
     * verified 3 with a blank reason shows nothing.
     */
    private fun checkShowVerifyFailDialog() {
        if (SharedPreferenceUtil.get("KEY_VERIFY_FAIL_TIP_(user_id)", false)
                && !isShowRejectDialog) return
        if (userInfo.verified == 3 && userInfo.verifyPhotoRejectReason.isNotBlank()) {
            val rejectReason = userInfo.verifyPhotoRejectReason
            VerifyFailTipDialog(this, rejectReason).show()
        }
    }

    /**
     * Builds three tappable texts: a tip ending in a contact-us link, a standalone contact-us
     * link, and a why-link that opens the tips dialog. Both contact-us links run ContactUsClick,
     * so they branch on verifyKey in the same way.
     */
    private fun initTip() {
        val color = color(this, com.ralrofen.common.R.color.text_theme)
        tvTip.buildSpannableString {
            addText(string(R.string.label_guide_record_video_tip_one), true)
            addText(string(R.string.label_guide_record_video_tip_two), true)
            addText(string(R.string.label_contact_us), true) {
                config(color, true, false, null) { ContactUsClick(this@VerifyIdByVideoGuideActivity).invoke() }
            }
        }
        contactUs.buildSpannableString {
            addText(string(R.string.label_contact_us), true) {
                config(color, true, false, null) { ContactUsClick(this@VerifyIdByVideoGuideActivity).invoke() }
            }
        }
        tvWhy.buildSpannableString {
            addText(string(R.string.label_why_need_do_this), true) {
                config(color, true, false, com.ralrofen.libs.R.font.mm_hind_medium) {
                    //弹出文案弹窗
                    verifyTipsDialog.show()
                }
            }
        }
    }

    /**
     * Both buttons are gated by checkMainPhoto, so a logged-in user with no photos gets the upload
     * prompt instead of navigating.
     */
    private fun initListener() {
        btnContinue.click {
            checkMainPhoto {
                // Recording starts only when every requested storage permission is granted; a
                // partial grant (all false) does nothing, and a denial shows the camera-access
                // dialog.
                PermissionHelper.requestStorage(this, storagePermissionResult, object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                        if (all) {
                            if (TextUtils.isEmpty(verifyKey)) {
                                go("/user/verifyIdByRecord") {
                                    withString("open_from", "Verify pop")
                                    withString("verify_key", verifyKey)
                                    // Prefers the horizontal image and falls back to pic when it
                                    // is empty; for example, horizontalPic "" with pic set sends
                                    // pic. A null entity yields null.
                                    withString("guideUrl", verifyGestureEntity?.horizontalPic?.run { if (isEmpty()) verifyGestureEntity?.pic else this })
                                    withString("vertical_guideUrl", verifyGestureEntity?.verticalPic?.run { if (isEmpty()) verifyGestureEntity?.pic else this })//竖屏手势
                                }
                            } else {
                                go("/user/verifyIdByRecord") {
                                    withString("open_from", "Verify pop")
                                    withString("verify_key", verifyKey)
                                    withString("guideUrl", gesturePic)
                                    withString("vertical_guideUrl", gestureVerticalPic)//竖屏手势
                                }
                            }
                        }
                    }

                    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                        super.onDenied(permissions, never)
                        showCameraAccessDialog(this@VerifyIdByVideoGuideActivity)
                    }
                })
                // Logged for every click that passes the photo check, whatever the permission
                // result.
                AnalysisHelper.logEvent("Verifications_video help_continue")
            }
        }
        tvUploadId.click {
            checkMainPhoto {
                AnalysisHelper.logEvent("Verifications_Choose_verify_type", hashMapOf("Verified Type" to "ID Card"))
                // Without a verify key only the suspension flag is forwarded; with one, the key is
                // passed and support_photo is set to false.
                if (TextUtils.isEmpty(verifyKey)) {
                    go("/user/verifyId") {
                        withBoolean("is_account_suspended", intent.getBooleanExtra("is_account_suspended", false))
                    }
                } else {
                    go("/user/verifyId") {
                        withString("verify_key", verifyKey)
                        withBoolean("support_photo", false)
                        withBoolean("is_account_suspended", intent.getBooleanExtra("is_account_suspended", false))
                    }
                }
            }
        }
    }

    /**
     * Called when storage permission is denied; shows an allow dialog whose action is handled by a
     * CameraAccessCallback built for the given context.
     */
    internal fun showCameraAccessDialog(context: Context) {
        val title = string(com.ralrofen.common.R.string.permission_camera_title)
        val content = context.getString(com.ralrofen.common.R.string.permission_video_content)
        val ok = string(com.ralrofen.common.R.string.label_allow)
        val okColor = com.ralrofen.common.R.color.text_theme
        CustomAlertDialog(context, title, content, ok = ok, okColorId = okColor, callback = CameraAccessCallback(context) ).show()
    }

    /**
     * Runs success unless the user is logged in with a null or empty photo list; a logged-out user
     * always passes.
     */
    private fun checkMainPhoto(success: () -> Unit) {
        val isLogIn = UserManager.getInstance().isLogin
        val userPhotos = UserManager.getInstance().user?.photos
        if (userPhotos.isNullOrEmpty() && isLogIn) {
            //检测头像
            showUploadMainPhotoDialog()
        } else {
            success()
        }
    }

    /**
     * The Upload label goes in the cancel slot with the theme colour, and the Cancel label goes in
     * the ok slot with grey. As a result, cancelCallback, not the ok button, starts the photo
     * permission request. cancelable is false.
     */
    private fun showUploadMainPhotoDialog() {
        val content = string(com.ralrofen.common.R.string.verify_profile_need_photo_tips)
        val ok = string(R.string.label_UPLOAD)
        val cancel = string(com.ralrofen.libs.R.string.label_CANCEL)
        val okColor = com.ralrofen.common.R.color.text_theme
        CustomAlertDialog(this, message = content, cancel = ok, ok = cancel, showCancel = true,
                okColorId = com.ralrofen.common.R.color.color_666666, cancelColorId = okColor, cancelable = false,
                cancelCallback = { requestPermission() }).show()
    }

    private fun requestPermission() {
        PermissionHelper.requestByPhoto(this, photoPermissionGranted)
    }

    /**
     * Delivered on the main thread. Page From is "Verify pop" only when openFrom equals it;
     * otherwise it is "ME".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIdSuccessEvent(event: VerifyIdSuccessEvent) {
        AnalysisHelper.logEvent("Verifications_Video_Upload Success_Page view",
                hashMapOf("Page From" to if (openFrom == "Verify pop") "Verify pop" else "ME"))
        // For mandatory verification, sets verified to 2 and canSendVerifyPhoto to 0, saves the
        // user and advances the forced-step counter by one; for example, 1 becomes 2. A null
        // counter stays null because plus is applied through ?.
        if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1) {
            UserManager.getInstance().user?.let {
                it.verified = 2
                it.canSendVerifyPhoto = 0
            }
            UserManager.getInstance().saveUser()
            ForceVerifyManager.getInstance().forceVerifyCompleteStep.value = ForceVerifyManager.getInstance().forceVerifyCompleteStep.value?.plus(1)
        }
        // Finishes in every case, whether verification was mandatory or not.
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        // Only selections of photo type 700 start an upload; the service receives the photos as
        // JSON, with type 1 and a tag that onUploadPhotoStatusEvent filters on.
        if (event.photoType == 700) {
            startService(Intent(this, UploadPhotoService::class.java).apply {
                putExtra("photoList", Gson().toJson(event.photos))
                putExtra("type", 1)  // 1时是  700
                putExtra("open_from", "PHOTO_OPEN_FROM_VERIFY_GUIDE")
            })
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        // Ignores progress from uploads started by other screens. The popup is reused across
        // events, and cancelling clears the reference so the next event builds a fresh one. Each
        // event registers the cancel listener again and shows the current index over the total.
        if (event.openFrom == "PHOTO_OPEN_FROM_VERIFY_GUIDE") {
            if (uploadingPopup == null) {
                uploadingPopup = UploadingPopup(this)
            }
            uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
            uploadingPopup?.setOnCancelListener(object :UploadingPopup.CancelListener {
                override fun onCancel() {
                    uploadingPopup = null
                }
            })
            uploadingPopup?.show(event.currentIndex, event.totalNum)
        }
    }

    /**
     * Defaults to "ME" when no open_from extra is given.
     */
    override fun initBeforeSetContent() {
        openFrom = intent.extras?.getString("open_from") ?: "ME"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView, so events stop reaching this activity once it
        // is destroyed.
        EventBusHelper.unregister(this)
    }

    /**
     * Shows the loading animation, then requests the gesture on the IO thread with results on the
     * main thread. Success stores the entity and loads the horizontal image, or pic if that is
     * empty, through GestureRequestListener. An error hides the loading view and shows the default
     * guide drawable.
     */
    private fun getGestureCode() {
        showLoading.visible()
        ApiService.api.getGestureCode()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<VerifyGestureEntity>(
                        this,
                        onSuccess = {
                            verifyGestureEntity = it
                            Glide.with(this).load(it.horizontalPic.run { if (isEmpty()) it.pic else this })
                                    .listener(GestureRequestListener(this))
                                    .into(ivVerify)
                        },
                        onError = {
                            showLoading.gone()
                            ivVerify.setImageResource(R.drawable.icon_verify_video_guide)
                        }
                ))
    }

    /**
     * Back is blocked while mandatory verification has steps left, and the force-verify tip is
     * shown instead; a null user or zero remaining steps falls through to normal back handling.
     */
    override fun onBackPressed() {
        UserManager.getInstance().user?.run {
            if (this.mandatoryVerificationFlag == 1 && ForceVerifyManager.getInstance().needForceVerifyStepCount > 0) {
                ForceVerifyManager.getInstance().showForceVerifyTipDialog(this@VerifyIdByVideoGuideActivity)
                return
            }
        }
        super.onBackPressed()
    }
}
