/*
 * Prefills the field with the name passed in the intent and, on save, sends the trimmed name as
 * the "user[username]" form field. On success only the username of the cached user is replaced
 * before saveUser runs. UpdateBasicInfoSuccessEvent is then posted for other screens and the
 * activity closes. A failure shows the server message and keeps the screen open.
 */
package com.ralrofen.user.activity

import android.widget.EditText
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

/** Changes the username (given in EDIT_CURRENT_USERNAME); the saved profile replaces the cached user. */
@Route(path = "/user/changeUser")
class ChangeUserActivity : BaseActivity() {
    private val etName: EditText by bind(R.id.et_change_username)

    override fun getLayoutId(): Int = R.layout.activity_change_user

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(getString(R.string.label_change_username))
        etName.setText(intent.getStringExtra("EDIT_CURRENT_USERNAME"))
        findViewById<android.view.View>(R.id.tv_change_user_save).click { save() }
    }

    private fun save() {
        val name = etName.text.toString().trim()
        // A blank or all-space name is refused here and never sent.
        if (name.isEmpty()) {
            ToastUtils.textToast(getString(R.string.label_username_empty))
            return
        }
        ApiService.api.updateProfile(mapOf("user[username]" to name)).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { user ->
                UserManager.getInstance().user?.username = user.username
                UserManager.getInstance().saveUser()
                EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                finish()
            }, { ToastUtils.textToast(it.message) }))
    }
}
