/*
 * A settings page with one switch: take winks only from verified Premium members. A tap on the row
 * sends the opposite of the shown state to the server. Only after the server accepts it are the
 * cached user and the switch updated; a failure just toasts the server message and leaves both as
 * they were. The page has no done button, since its done text is empty.
 */
package com.ralrofen.setting.fragment

import android.view.View
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R

/**
 * Settings page for winks: take winks only from verified Premium members. The switch follows the
 * server: it changes once the server kept the new value.
 */
@Route(path = "/setting/setting_wink")
class WinkSettingFragment : BaseSettingFragment() {
    private val rcPremiumWink: RightCheckItem by bind(R.id.rcPremiumWink)

    override fun getTitle(): String = string(R.string.set2_change_wink)

    override fun getDone(): String = ""

    override fun clickBarDone() = Unit

    override fun getLayoutResId(): Int = R.layout.frg_setting_wink

    override fun initView(root: View) {
        // The check itself ignores taps so it can't flip before the server answers; taps reach the
        // row's handler instead.
        rcPremiumWink.checkView.isClickable = false
        rcPremiumWink.setChecked(UserManager.getInstance().user?.onlyPremiumVerifiedWink == 1)
        rcPremiumWink.click {
            // Checked now sends 0 to turn it off, unchecked sends 1 to turn it on.
            val value = if (rcPremiumWink.isChecked()) 0L else 1L
            ApiService.api.setProfilePrivacy("only_premium_verified_wink", value)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                    UserManager.getInstance().user?.let { user ->
                        user.onlyPremiumVerifiedWink = value.toInt()
                        UserManager.getInstance().user = user
                    }
                    rcPremiumWink.setChecked(value == 1L)
                }, onFailed = { ToastUtils.textToast(it.message) }))
        }
    }
}
