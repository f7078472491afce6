/*
 * Handles a finished block request. When the server reports a true result, it posts an
 * UpdateUserStateEvent marking this uid as blocked.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

internal class BlockUserSuccess(private val uid: String) : (BooleanEntity) -> Unit {
    override fun invoke(result: BooleanEntity) {
        if (result.result) {
            EventBusHelper.post(
                UpdateUserStateEvent(
                    uid = uid,
                    block = 1,
                ),
            )
        }
        // Runs whether or not result is true, so the cached user info for this uid is removed even
        // when the server returns false.
        UserManager.instance.removeUserInfo(uid)
    }
}
