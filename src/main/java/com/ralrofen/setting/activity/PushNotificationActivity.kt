/*
 * Hosts a NewNotificationFragment under a toolbar with a back button and an all-caps push
 * notifications title. Tapping the title scrolls the fragment back to its top.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.NewNotificationFragment

@Route(path = "/setting/pushNotification")
class PushNotificationActivity : BaseActivity() {
    private val fragment by lazy {
        // If the container already holds a NewNotificationFragment, as after recreation, that
        // instance is reused instead of building a new one.
        supportFragmentManager.findFragmentById(R.id.container) as? NewNotificationFragment ?: NewNotificationFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_push_notification
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        val titleView = toolbar.center("", com.ralrofen.common.R.color.text_theme)
        titleView
            .apply {
                isAllCaps = true
                setText(R.string.label_push_notifications)
            }
            .click { fragment.scrollToTop() }
        // Unlike the immediate commit in PrivateNoteActivity, this transaction is queued and runs
        // later on the main thread.
        if (!fragment.isAdded) supportFragmentManager
            .beginTransaction()
            .add(R.id.container, fragment)
            .commit()
    }
}
