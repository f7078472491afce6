/*
 * Sends the signed-in user to the next pending step of mandatory identity verification: adding a
 * photo, ID verification, phone verification, or agreeing to the guidelines. Every check reads the
 * user from UserManager at call time, so results follow whoever is signed in.
 * showVerifyDialogOrGuideline and getNeedForceVerifyStepCount walk a similar order of checks, but
 * the count also checks email verification. Two private flags on the singleton stop the phone
 * dialog and the verification tip from opening twice, across all activities.
 */
package com.ralrofen.common.manager

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.PhoneNumberDialog
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string

/**
 * 强制实名管理
 */
class ForceVerifyManager private constructor() {
    companion object {
        val instance by lazy {
            ForceVerifyManager()
        }

        @JvmName("instanceOf")
        fun getInstance(): ForceVerifyManager = instance
    }

    /**
     * 完成强制实名步骤
     */
    var forceVerifyCompleteStep = MutableLiveData(0)

    /**
     * 强制实名标志
     */
    var mandatoryVerificationFlag = MutableLiveData(0)

    /**
     * 是否弹出验证弹窗
     */
    private var hasShowVerifyTipDialog = false

    /**
     * 是否弹出手机号验证弹窗
     */
    private var isShowPhoneNumberDialog = false

    /**
     * 显示验证引导或准则页
     */
    fun showVerifyDialogOrGuideline(activity: Activity) {
        if (UserManager.instance.user == null) return
        // With mandatory verification, steps come in order: photos first, then ID verification
        // when verified is 0 or 3, and only after that the phone dialog. Here the guideline page
        // is reached only through the phone dialog's callback.
        if (UserManager.instance.user?.mandatoryVerificationFlag == 1) {
            if (UserManager.instance.user?.photos.isNullOrEmpty()) {
                // 上传头像
                jumpAddPhoto()
            } else if (UserManager.instance.user?.verified == 0 || UserManager.instance.user?.verified == 3) {
                // 上传并认证
                go("/user/verifyIdByRecordGuide") { withBoolean("is_show_reject_dialog", true) }
            } else {
                // 实名验证成功后
                if (boolean(R.bool.need_verify_phone) && UserManager.instance.user?.needVerifyPhone == 1 && (SharedPreferenceUtil["needVerifyPhone_debug${UserManager.instance.user?.userId}", 0] == 0)) {
                    // The phone step needs all three: the need_verify_phone resource enabled, the
                    // user's needVerifyPhone equal to 1, and the per-user needVerifyPhone_debug
                    // preference still at its default 0.
                    showPhoneNumberDialog(activity)
                }
            }
        } else {
            // 验证手机号
            if (boolean(R.bool.need_verify_phone) && UserManager.instance.user?.needVerifyPhone == 1 && (SharedPreferenceUtil["needVerifyPhone_debug${UserManager.instance.user?.userId}", 0] == 0)) {
                // Without mandatory verification, the phone dialog takes priority, and the
                // guideline page opens here only when the phone step does not apply.
                showPhoneNumberDialog(activity)
            } else {
                // 同意准则
                if (boolean(R.bool.need_agree_guideline) && UserManager.instance.user?.agreeGuidelines == 0) {
                    go("/main/guideline", activity)
                }
            }
        }
    }

    /**
     * 获取强制认证步骤数量
     */
    /** Same as [getNeedForceVerifyStepCount], for callers that read it as a property. */
    val needForceVerifyStepCount: Int
        @JvmName("needForceVerifyStepCountValue") get() = getNeedForceVerifyStepCount()

    /**
     * Returns 0 or 1, not a total, because each branch increments at most once. Example: flag 1,
     * photos present, verified 2, phone step not applying and emailVerified 0 gives 1. Flag 0
     * gives 0 whatever else is pending.
     */
    fun getNeedForceVerifyStepCount(): Int {
        var count = 0
        if (UserManager.instance.user?.mandatoryVerificationFlag == 1) {
            if (UserManager.instance.user?.photos.isNullOrEmpty()) {
                count++
            } else {
                if (UserManager.instance.user?.verified == 0 || UserManager.instance.user?.verified == 3) {
                    count++
                } else if (boolean(R.bool.need_verify_phone) && (UserManager.instance.user?.needVerifyPhone == 1) && (SharedPreferenceUtil["needVerifyPhone_debug${UserManager.instance.user?.userId}", 0] == 0)) {
                    count++
                } else if (UserManager.instance.user?.emailVerified == 0) {
                    // Email verification counts here but has no matching step in
                    // showVerifyDialogOrGuideline.
                    count++
                }
            }
        }
        return count
    }

    /**
     * 跳转写真
     */
    private fun jumpAddPhoto() {
        go("/user/managePhoto") { }
    }

    /**
     * 需要验证手机号时显示弹窗
     */
    private fun showPhoneNumberDialog(context: Context) {
        // A user who is both gold and verified never sees the phone dialog.
        if (UserManager.instance.user?.isGold == true && UserManager.instance.user?.isVerified == true) {
            return
        }
        // A dialog that is already open blocks a second one.
        if (isShowPhoneNumberDialog) {
            return
        }
        PhoneNumberDialog(context, false) {
            // Clearing the flag in the dialog's callback lets a later call show it again; the
            // guideline page then follows the phone step.
            isShowPhoneNumberDialog = false

            // 同意准则
            if (boolean(R.bool.need_agree_guideline) && UserManager.instance.user?.agreeGuidelines == 0) {
                go("/main/guideline", context)
            }
        }.show()
        // The flag stays set until the callback passed to PhoneNumberDialog runs.
        isShowPhoneNumberDialog = true
    }

    /**
     * 显示强制验证弹窗
     */
    fun showForceVerifyTipDialog(activity: Activity, rightAction: (() -> Unit)? = null) {
        // The flag is set before showing and cleared when the tip closes (either button, back or an
        // outside tap), so tips do not stack. A pending photo verification suppresses it.
        if (hasShowVerifyTipDialog) return
        if (UserManager.instance.user?.isVerifyPhotoPending == true) return
        hasShowVerifyTipDialog = true
        // The left button clears BaseApplication.showTokenInvalid before signing out. The right
        // button only resets the flag and runs the caller's action, if one was given.
        CustomAlertDialog(
            activity,
            rightText = string(R.string.verify_now),
            leftText = string(R.string.sign_out),
            content = string(R.string.force_verify_tip_three),
            leftBtnColor = R.color.color_666666,
            rightBtnColor = R.color.text_theme,
            canceledOutSide = true,
            dismissCallback = { hasShowVerifyTipDialog = false },
            rightAction = {
                hasShowVerifyTipDialog = false
                rightAction?.invoke()
            },
            leftAction = {
                hasShowVerifyTipDialog = false
                BaseApplication.showTokenInvalid = false
                UserManager.instance.signOut()
            }
        ).show()
    }
}
