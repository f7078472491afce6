/*
 * Applies the unhide result to the cached user, posts a ProfileHideChangeEvent and then runs the
 * optional follow-up.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.ProfileHideChangeEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper

class UnHideProfileResultHandler(
    private val hiddenGender: Int,
    private val rightFun: (() -> Unit)?
) : (BooleanEntity) -> Unit {
    override fun invoke(result: BooleanEntity) {
        // A positive hiddenGender updates hiddenGender, and any other value updates hidden. A true
        // result stores 0 and a false result stores 1.
        if (hiddenGender > 0) {
            UserManager.instance.user?.hiddenGender = if (result.result) 0 else 1
        } else {
            UserManager.instance.user?.hidden = if (result.result) 0 else 1
        }
        EventBusHelper.post(ProfileHideChangeEvent())
        // This toast shows only when result is true.
        if (result.result) {
            ToastUtils.textToast("Your profile is now unhidden!", level = ToastUtils.TOAST_LEVEL_SUCCESS)
        }
        // This runs whether result is true or false.
        rightFun?.invoke()
    }
}
