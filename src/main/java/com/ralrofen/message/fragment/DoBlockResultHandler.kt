/*
 * Reacts to the block response. Only when result is true does it show a success toast and post an
 * UpdateUserStateEvent marking the user id as blocked; a false result does nothing.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper

internal class DoBlockResultHandler(
    private val userId: String
) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            ToastUtils.textToast(
                string(com.ralrofen.common.R.string.blocked_successfully),
                level = ToastUtils.TOAST_LEVEL_SUCCESS
            )
            EventBusHelper.post(
                UpdateUserStateEvent(
                    userId,
                    isBlocked = 1
                )
            )
        }
    }
}
