/*
 * Shows a prompt asking the user to turn on push notifications, titled with the given user name in
 * upper case and showing their avatar. Each show stores the current time through UserManager. The
 * confirm button opens either the system notification settings or the in-app settings route,
 * depending on isSystemSetting, and then cancels the dialog. The later button only cancels, and
 * touches outside the dialog do not close it.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.message.GuideNotificationSettingRoute

/**
 * 开启推送通知弹窗
 */
class UpdateNotificationDialog(context: Context, private val userName: String, private val userAvatar: String, private val isSystemSetting: Boolean = false) :
    Dialog(context, R.style.MoreDialog) {
    private val btnSure by bind<Button>(R.id.btnSure)
    private val btLate by bind<Button>(R.id.btLate)
    private val ivAvatar by bind<ImageView>(R.id.ivAvatar)
    private val tvTitle by bind<TextView>(R.id.tvTitle)

    override fun show() {
        super.show()
        // The timestamp is stored after super.show, so it is recorded every time the prompt is
        // displayed.
        UserManager.getInstance().putNotificationShowTime(System.currentTimeMillis())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_need_update_notification)
        window?.run {
            attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        btnSure.click {

            // isSystemSetting picks the system notification settings; otherwise the in-app
            // "/setting/setting" route opens on its notifications page.
            if (isSystemSetting) {
                AppUtil.openNotificationSetting(context)
            } else {
                go("/setting/setting", context, param = GuideNotificationSettingRoute)
            }
            // The dialog is cancelled after navigation starts, so it does not stay open behind the
            // settings screen.
            cancel()
        }
        btLate.click {
            cancel()
        }
        val textTitle = context.getString(R.string.label_notifications_without_swipe, userName)
        // The whole formatted title, including the inserted user name, is upper-cased before
        // display.
        val upperText = textTitle.uppercase()
        tvTitle.text = upperText
        ivAvatar.load(userAvatar, "option_circle", false, holderRes = R.drawable.svg_man_circle, error = R.drawable.svg_man_circle)
        setCanceledOnTouchOutside(false)
    }
}
