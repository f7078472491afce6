/*
 * Lets the user switch three kinds of in-app notification on or off and saves each choice as a
 * boolean in SharedPreferenceUtil, under its own key that defaults to true. initView shows the
 * saved values, then wires each row through addItemListener. Turning a row on saves true at once.
 * Turning it off first asks through showConfirmDialog, and only a confirm saves false. The blank
 * area opens OtherPlatformsActivity.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.view.View
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R

/// <summary>
/// 应用内通知设置
/// </summary>
@Route(path = "/setting/inAppPushNotification")
class InAppNotificationActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_in_app_notification
    }

    private val rcViewedYou: RightCheckItem by bind(R.id.rcViewedYou)
    private val rcLikesYou: RightCheckItem by bind(R.id.rcLikesYou)
    private val rcNewMsg: RightCheckItem by bind(R.id.rcNewMsg)
    private val blankView: View by bind(R.id.blankView)

    override fun initView() {
        getToolbar().apply {
            left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            center("", com.ralrofen.common.R.color.text_theme).apply {
                isAllCaps = true
                setText(R.string.label_in_app_notifications)
            }
        }

        //--是否查看过你
        val isShowViewedYou = SharedPreferenceUtil["KEY_IN_APP_NOTIFICATION_VIEWED_YOU", true]
        // The saved values are applied before any check listener is attached, so these setChecked
        // calls run with no listener of this screen in place.
        rcViewedYou.setChecked(isShowViewedYou)
        //--是否喜欢你
        val isShowLikesYou = SharedPreferenceUtil["KEY_IN_APP_NOTIFICATION_LIKES_YOU", true]
        rcLikesYou.setChecked(isShowLikesYou)
        //--是否新消息
        val isShowNewMsg = SharedPreferenceUtil["KEY_IN_APP_NOTIFICATION_NEW_MSG", true]
        rcNewMsg.setChecked(isShowNewMsg)

        // Each row writes to the same key it was read from, so the next launch shows the last
        // choice.
        addItemListener(rcViewedYou) { onCheckChanged -> SharedPreferenceUtil.put("KEY_IN_APP_NOTIFICATION_VIEWED_YOU", onCheckChanged) }
        addItemListener(rcLikesYou) { onCheckChanged -> SharedPreferenceUtil.put("KEY_IN_APP_NOTIFICATION_LIKES_YOU", onCheckChanged) }
        addItemListener(rcNewMsg) { onCheckChanged -> SharedPreferenceUtil.put("KEY_IN_APP_NOTIFICATION_NEW_MSG", onCheckChanged) }

        //--打开其他平台
        blankView.setOnClickListener {
            // This opens the screen with an explicit Intent built from the view's context, not
            // through its route path.
            it.context.startActivity(Intent(it.context, OtherPlatformsActivity::class.java))
        }
    }

    /**
     * Tapping anywhere on the row is forwarded to the check view's performClick, so the row
     * toggles the same way as the check itself.
     */
    private fun addItemListener(rightCheckItem: RightCheckItem, onCheckChanged: (Boolean) -> Unit) {
        rightCheckItem.click {
            rightCheckItem.getCheckView().performClick()
        }

        rightCheckItem.addCheckListener {
            // The state is read after the change, so unchecked means the user just turned the row
            // off. Cancel puts the check back and saves nothing.
            if (!rightCheckItem.isChecked()) {
                showConfirmDialog(onConfirmBtnClick = {
                    onCheckChanged.invoke(false)
                }, onCancelBtnClick = {
                    rightCheckItem.setChecked(true)
                })
            } else {
                onCheckChanged.invoke(true)
            }
        }
    }

    /// <summary>
    /// 显示确认对话框
    /// </summary>
    private fun showConfirmDialog(onConfirmBtnClick: () -> Unit, onCancelBtnClick: () -> Unit) {
        // The left "YES" button confirms the switch-off, and the right button, in the theme color,
        // cancels it.
        CustomAlertDialog(context = this, content = string(R.string.label_close_notification_tip), rightText = getString(com.ralrofen.common.R.string.label_cancel), rightBtnColor = com.ralrofen.common.R.color.text_theme, leftText = getString(com.ralrofen.common.R.string.label_YES), leftBtnColor = com.ralrofen.common.R.color.color_888888, rightAction = { onCancelBtnClick.invoke() }, leftAction = { onConfirmBtnClick.invoke() }).show()
    }
}
