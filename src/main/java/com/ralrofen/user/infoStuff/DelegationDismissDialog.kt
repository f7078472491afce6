/*
 * Shows a bottom-anchored dialog whose dismiss is intercepted. When the form is not filled out, or
 * the type is the vaccine key, a confirmation alert appears instead of closing. Only that alert's
 * right button uploads the profile and closes this dialog.
 */
package com.ralrofen.user.infoStuff

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.user.R
import com.ralrofen.common.R as cR
import com.ralrofen.libs.R as lR

/**
 * 删除代理退出窗口
 * */
class DelegationDismissDialog(
    context: Context,
    val type: String,
    private val isFilledOut: Boolean,
    private val uploadProfile: () -> Unit
) :
    Dialog(context, cR.style.MoreDialog) {
    /**
     * Once true, dismiss skips every check and closes immediately.
     */
    var isForceClose = false

    override fun onStart() {
        super.onStart()
        window?.apply {
            setGravity(Gravity.BOTTOM)
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            // Multiplying before dividing keeps integer precision, e.g. a 2400 px screen gives
            // 1600 px.
            attributes.height = ScreenUtil.getScreenHeight() * 2 / 3
        }
    }

    override fun dismiss() {
        if (isForceClose) {
            super.dismiss()
            return
        }
        // 未填写完成或为疫苗问题时，先弹窗确认再关闭
        if (isFilledOut && type != "user[receivedGardasilVaccine]") {
            super.dismiss()
        } else {
            // Cancel leaves this dialog open; the exit action sets the flag, uploads, then closes
            // through the base dismiss.
            CustomAlertDialog(
                context,
                content = string(R.string.msg_profile_stuff_tips),
                leftText = string(lR.string.label_CANCEL),
                rightText = string(cR.string.label_exit_app),
                cancelColor = cR.color.color_666666,
                rightBtnColor = cR.color.text_theme,
                contentGravity = Gravity.START,
                leftAction = {},
                rightAction = {
                    isForceClose = true
                    uploadProfile()
                    super.dismiss()
                }
            ).show()
        }
    }
}
