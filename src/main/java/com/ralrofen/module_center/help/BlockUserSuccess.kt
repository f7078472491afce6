/*
 * Handles a block request's answer for a help-centre post: a true result posts an
 * UpdateUserStateEvent marking the author blocked, and the author's cached info is removed from
 * UserManager whatever the result.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

/** The help post's author is blocked: screens showing their posts drop them. */
class BlockUserSuccess(private val item: ItemHelpCenterEntity) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
        }
        UserManager.getInstance().removeUserInfo(item.userId)
    }
}
