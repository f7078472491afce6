/*
 * Offers two ways to verify identity, uploading an ID photo or recording a selfie, once a
 * logged-in user is known to have a profile photo. initView reads intent extras and user settings
 * to shape the toolbar, tips and buttons, then registers with the event bus, and onDestroy
 * unregisters. Selected photos, upload progress and verification success come back as bus events
 * handled on the main thread: photo type 3 opens the ID preview, type 700 starts the upload
 * service, and success closes the page. Leaving is blocked while mandatory verification still has
 * steps to complete. IdSampleDialog shows the sample ID layout.
 */
package com.ralrofen.user.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.gson.Gson
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.view.CustomUnderLineSpan
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.view.UploadingPopup
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 显示照片验证说明页面
 */
@Route(path = "/user/verifyId")
class VerifyIdActivity : BaseActivity() {
    /**
     * Assigned in initView from UserManager, or an empty UserEntity when no user is set;
     * checkMainPhoto reads its photo list on every verify click.
     */
    private lateinit var userInfo: UserEntity
    private val tvWhy by bind<TextView>(R.id.tvWhy)
    private val tvVerifyReason by bind<TextView>(R.id.tv_verify_reason)
    private val tips by bind<Group>(R.id.group_tips)

    private val tvOr by bind<TextView>(R.id.tvOr)
    private val tvTitleTip by bind<TextView>(R.id.tv_v_photo_tips)
    private val dividerLeft by bind<View>(R.id.divideLeft)
    private val dividerRight by bind<View>(R.id.divideRight)
    private val btnVerifyBySelfie by bind<Button>(R.id.btnVerifyBySelfie)
    private val btnVerifyPhoto by bind<Button>(R.id.btnVerifyPhoto)


    /**
     * Built on the first tap of the question icon or sample text and reused afterwards, since its
     * close button only hides it.
     */
    private val idSampleDialog by lazy {
        IdSampleDialog(this)
    }
    private val verifyTipsDialog by lazy {
        VerifyTipsDialog(this)
    }
    /**
     * Created by the first upload status event from the verify guide and cleared when the popup
     * reports cancel, so a later event builds a fresh one.
     */
    private var uploadingPopup: UploadingPopup? = null

    private var isAccountSuspended = false
    private var supportPhoto = false

    override fun getLayoutId(): Int {
        return R.layout.activity_verify_id
    }

    /**
     * With mandatoryVerificationFlag 1 and at least one step left, back shows the force-verify tip
     * instead of leaving; in every other case normal back handling runs.
     */
    override fun onBackPressed() {
        if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1 && ForceVerifyManager.getInstance().getNeedForceVerifyStepCount() > 0) {
            ForceVerifyManager.getInstance().showForceVerifyTipDialog(this)
        }else{
            super.onBackPressed()
        }
    }

    override fun initView() {
        // A suspended account sees the verify reason text in place of the tips group, and the
        // title with video named first.
        isAccountSuspended = intent.getBooleanExtra("is_account_suspended",false)
        tips.visible(!isAccountSuspended)
        tvVerifyReason.visible(isAccountSuspended)
        // The back icon applies the same rule as onBackPressed, and it is hidden in exactly the
        // case where tapping it would only show the force-verify tip.
        toolbar.left(icon = com.ralrofen.common.R.drawable.icon_back).apply {
            click {
                if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1 && ForceVerifyManager.getInstance().getNeedForceVerifyStepCount() > 0) {
                    ForceVerifyManager.getInstance().showForceVerifyTipDialog(this@VerifyIdActivity)
                }else{
                    finish()
                }
            }
        }.visible(UserManager.getInstance().user?.mandatoryVerificationFlag != 1 || ForceVerifyManager.getInstance().getNeedForceVerifyStepCount() <= 0)

        toolbar.center(text = getString(if (isAccountSuspended) R.string.label_verify_by_video_or_id else R.string.label_verify_by_id_or_video))

        initTips()

        checkShowVideo()

        initListener()
        AnalysisHelper.logEvent("Verifications_ID Card_page_view")

        // The @Subscribe handlers below receive nothing before this call.
        EventBusHelper.register(this)

        userInfo = UserManager.getInstance().user ?: UserEntity()

        // Shrinks both button labels as the font scale grows: exactly 1.125 gives 12sp, exactly
        // 1.25 gives 11sp, and anything above 1.25 gives 10sp. Any other value, such as 1.2, keeps
        // the layout's size because the first two checks use exact float equality.
        if (UserManager.getInstance().userSetFontScale == 1.125f) {
            btnVerifyPhoto.textSize = 12f
            btnVerifyBySelfie.textSize = 12f
        } else if (UserManager.getInstance().userSetFontScale == 1.25f) {
            btnVerifyPhoto.textSize = 11f
            btnVerifyBySelfie.textSize = 11f
        } else if (UserManager.getInstance().userSetFontScale > 1.25f) {
            btnVerifyPhoto.textSize = 10f
            btnVerifyBySelfie.textSize = 10f
        }
        tvTitleTip.text = string(
            R.string.label_verify_by_video_or_id_tip_year,
            string(com.ralrofen.common.R.string.setting_about_copyRight_since)
        )
    }

    private fun initTips() {
        // The whole label is underlined through CustomUnderLineSpan, and tapping it shows the
        // lazily built tips dialog.
        tvWhy.text = SpannedString(
            SpannableStringBuilder().append(
                string(R.string.label_why_need_do_this),
                CustomUnderLineSpan(), Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        )
        tvWhy.click {
            verifyTipsDialog.show()
        }
    }

    private fun initListener() {
        // Both verify buttons go through checkMainPhoto, so a logged-in user with no photos gets
        // the upload prompt instead of the next screen.
        btnVerifyPhoto.click {
            checkMainPhoto {
                jumpAddPhoto()
            }
        }

        // The question icon and the sample text share one handler.
        listOf<View>(findViewById<View>(R.id.iv_question), findViewById<View>(R.id.tv_id_sample))
            .clicks {
                idSampleDialog.show()
            }
        findViewById<View>(R.id.btnVerifyBySelfie).click {
            checkMainPhoto {
                // The recording guide receives the same four extras this page was opened with,
                // copied by PhotoRouteExtras.
                go("/user/verifyIdByRecordGuide") {
                    PhotoRouteExtras(this@VerifyIdActivity)(this)
                }
            }
        }
    }

    /**
     * Runs only after photo permission is granted, and passes photoType 3, the value onEvent
     * matches to open the ID preview.
     */
    fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            go("/common/addPhoto") {
                withInt("photoType", 3)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(evt: SelectedMutablePhotoEvent) {
        // Type 3 sends the photos as JSON, together with this page's verify key, to the preview
        // route. Type 700 hands them to UploadPhotoService with the open_from value that
        // onUploadPhotoStatusEvent matches. Any other type is ignored.
        if (evt.photoType == 3) {
            go("/user/verifyIdPreview") {
                withString("photoList", Gson().toJson(evt.photos))
                withString("verify_key", intent.getStringExtra("verify_key"))
            }
        } else if (evt.photoType == 700) {
            val photoIntent = Intent(this, UploadPhotoService::class.java)
            photoIntent.putExtra("photoList", Gson().toJson(evt.photos))
            photoIntent.putExtra("type", 1)
            photoIntent.putExtra("open_from", "PHOTO_OPEN_FROM_VERIFY_GUIDE")
            startService(photoIntent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIdSuccessEvent(evt: VerifyIdSuccessEvent) {
        //id验证成功，如果是强制验证，强制步骤加1.
        if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1){
            // Sets verified to 2 and canSendVerifyPhoto to 0 on the cached user and saves it
            // before the step count changes.
            UserManager.getInstance().user?.let {
                it.verified = 2
                it.canSendVerifyPhoto = 0
            }
            UserManager.getInstance().saveUser()
            // A count of 1 becomes 2; a null count stays null because plus runs only through the
            // safe call.
            ForceVerifyManager.getInstance().forceVerifyCompleteStep.value=ForceVerifyManager.getInstance().forceVerifyCompleteStep.value?.plus(1)
        }

        // Runs whether or not verification was mandatory.
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(evt: UploadPhotoStatusEvent) {
        when (evt.openFrom) {
            "PHOTO_OPEN_FROM_VERIFY_GUIDE" -> {
                // One popup is reused across events so progress updates in place; events with any
                // other openFrom value are ignored.
                if (uploadingPopup == null) {
                    uploadingPopup = UploadingPopup(this)
                }
                uploadingPopup?.setFailed(evt.isFailed, evt.needShowErrorPopup)
                uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
                    override fun onCancel() {
                        uploadingPopup = null
                    }
                })
                // Shows progress as currentIndex out of totalNum.
                uploadingPopup?.show(evt.currentIndex, evt.totalNum)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    private fun showNote(contentView: TextView, note: String, text: String) {
        contentView.text = "$note $text"
    }

    /**
     * 检查主相册，如果主相册为空则提示上传主相册
     */
    private fun checkMainPhoto(success: () -> Unit) {
        // A logged-out user, or one with at least one photo, goes straight to success; only a
        // logged-in user with an empty photo list gets the upload dialog.
        val isLogin = UserManager.getInstance().isLogin
        //判断是否有主相册
        if (userInfo.photos.size <= 0 && isLogin) {
            showUploadMainPhotoDialog()
        } else {
            success()
        }
    }

    private fun showUploadMainPhotoDialog() {
        // Cannot be closed by tapping outside; only the upload button leads on, by requesting
        // photo permission.
        CustomAlertDialog(
            this,
            content = string(com.ralrofen.common.R.string.verify_profile_need_photo_tips),
            rightText = string(R.string.label_UPLOAD),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            leftBtnColor = com.ralrofen.common.R.color.color_666666,
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            canceledOutSide = false,
            rightAction = {
                requestPermission()
            }).show()
    }

    private fun requestPermission() {
        PermissionHelper.requestByPhoto(this) {
            // Unlike jumpAddPhoto, no photoType extra is passed here.
            go("/common/addPhoto")
        }
    }

    private fun checkShowVideo() {
        // An extra of 1, or hiddenVideo() returning true, hides the selfie route: the "or" label,
        // both dividers and the selfie button.
        val showVideo = intent.getIntExtra("hidden_Video", 0)
        if (UserManager.getInstance().user?.hiddenVideo() == true || showVideo == 1) {
            tvOr.gone()
            dividerRight.gone()
            dividerLeft.gone()
            btnVerifyBySelfie.gone()
        }
    }
}

/**
 * Centred dialog for the sample ID layout, with a transparent window background, 16dp side
 * padding, full width and wrapped height. Its close button hides rather than dismisses, so
 * VerifyIdActivity's lazy instance can be shown again.
 */
class IdSampleDialog(context: Context) : Dialog(context) {
    init {
        window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            decorView.setPadding(16.dp2Px(), 0, 16.dp2Px(), 0)
            setGravity(Gravity.CENTER)
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        val view = View.inflate(context, R.layout.dialog_verify_id_sample, null)
        setContentView(view)
        view.findViewById<View>(R.id.ibClose).click {
            hide()
        }
    }
}
