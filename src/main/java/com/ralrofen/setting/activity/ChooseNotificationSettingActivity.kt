/*
 * Shows the notification settings menu: a back button and title in the toolbar, and two rows that
 * open the push and in-app notification settings screens through the router.
 */
package com.ralrofen.setting.activity

import android.view.View

import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

class ChooseNotificationSettingActivity : BaseActivity() {

  override fun getLayoutId(): Int = R.layout.activity_choose_notification_setting
  override fun initView() {
    toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
    toolbar.center("", com.ralrofen.common.R.color.text_theme).apply {
      isAllCaps = true
      setText(R.string.label_Notifications)
    }
    findViewById<View>(R.id.raPushNotification).click {
      go("/setting/pushNotification")
    }
    findViewById<View>(R.id.raInAppNotification).click {
      go("/setting/inAppPushNotification")
    }

  }

}
