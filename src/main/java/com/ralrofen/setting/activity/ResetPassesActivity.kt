/*
 * Lets the user reset passes. The send button opens a confirmation dialog, and confirming it sends
 * the reset request on an IO thread, with results delivered on the main thread behind a loading
 * indicator. On success the screen shows a toast, posts UpdateBasicInfoSuccessEvent, dismisses the
 * dialog and finishes. Errors are handled by ResetErrorHandler.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.Button
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R

@Route(path = "/setting/reset_passes")
class ResetPassesActivity : BaseActivity() {
    /**
     * Assigned in showDialog, and reset runs only from that dialog's callback, so the property is
     * set before the success block dismisses it.
     */
    private lateinit var showTipDialog: CustomAlertDialog
    private val sendBtn: Button by bind(R.id.send_button)

    override fun getLayoutId(): Int {
        return R.layout.activity_reset_passes
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(
            string(com.ralrofen.common.R.string.setting_title_reset_passes),
            com.ralrofen.common.R.color.text_theme
        )
        sendBtn.click { showDialog() }
    }

    private fun showDialog() {
        // A new dialog is built on every send tap, and it replaces the earlier reference.
        showTipDialog = CustomAlertDialog(
            this,
            title = getString(com.ralrofen.common.R.string.dialog_title_reset_passes),
            content = getString(com.ralrofen.common.R.string.dialog_content_reset_passes),
            mainBtn = string(R.string.reset_passes),
            backColor = com.ralrofen.libs.R.color.text_theme,
            mainBtnColor = com.ralrofen.libs.R.color.text_sub_theme,
            backBtn = string(com.ralrofen.common.R.string.label_cancel),
            call = { reset() }
        ).apply {
            show()
        }
    }

    private fun reset() {
        // The request is switched to IO with results on main, wrapped by withLoading, and
        // subscribed with this activity, a success block and ResetErrorHandler.
        ApiService.api.apiResetPasses(1, 0)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        ToastUtils.textToast("Successfully reset.", level = ToastUtils.TOAST_LEVEL_SUCCESS)
                        // Posted so that subscribers to UpdateBasicInfoSuccessEvent learn that the
                        // reset succeeded.
                        EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                        // The dialog is dismissed before finish so it does not outlive the
                        // activity window.
                        showTipDialog.dismiss()
                        finish()
                    },
                    ResetErrorHandler
                )
            )
    }
}
