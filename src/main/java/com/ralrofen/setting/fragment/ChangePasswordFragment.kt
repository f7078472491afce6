/*
 * A settings page that changes the account password. The settings screen's done button calls
 * clickBarDone, which checks the three fields locally and shows the first problem in the inline
 * error text; only when there is none does it send the current and new password to the server. On
 * success it toasts and sets the shared view model's currentPage to the main settings route, which
 * the hosting screen reads to switch pages; a server failure shows in the same inline text.
 */
package com.ralrofen.setting.fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

/** Settings page: change the password (the current one, then the new one twice); "Save" sends it. */
@Route(path = "/setting/setting_change_password")
class ChangePasswordFragment : BaseSettingFragment() {
    private val etOldPassword: EditText by bind(R.id.etOldPassword)
    private val etNewPassword: EditText by bind(R.id.etNewPassword)
    private val etRepeatPassword: EditText by bind(R.id.etRepeatPassword)
    private val tvPasswordError: TextView by bind(R.id.tvPasswordError)

    override fun getTitle(): String = string(R.string.set2_change_password)

    override fun getDone(): String = string(com.ralrofen.libs.R.string.label_save)

    override fun getLayoutResId(): Int = R.layout.frg_setting_change_password

    override fun initView(root: View) {
        tvPasswordError.visible(false)
    }

    override fun clickBarDone() {
        val old = etOldPassword.text.toString()
        val new = etNewPassword.text.toString()
        // The checks run in order and the first match wins: with the current field empty and a new
        // password of abc, the message is the required one, and a five-character new password is
        // reported as too short before it is ever compared with the repeat field.
        val error = when {
            old.isEmpty() || new.isEmpty() -> string(com.ralrofen.common.R.string.label_Required)
            new.length < 6 -> string(R.string.tip_password_too_short)
            new != etRepeatPassword.text.toString() -> string(R.string.tip_password_not_same)
            else -> ""
        }
        tvPasswordError.text = error
        tvPasswordError.visible(error.isNotEmpty())
        if (error.isNotEmpty()) return
        ApiService.api.changePassword(old, new)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                ToastUtils.textToast(string(R.string.tip_password_changed))
                settingViewModel.currentPage.value = "/setting/setting_fragment"
            }, onFailed = {
                tvPasswordError.text = it.message
                tvPasswordError.visible()
            }))
    }
}
