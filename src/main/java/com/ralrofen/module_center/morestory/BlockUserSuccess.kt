/*
 * Handles a block request's answer for a more-info story: a true result sends an
 * UpdateUserStateEvent with isBlocked 1 for the story's author, whose cached info UserManager
 * removes whatever the result.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

/** The post's author is blocked: screens showing their posts drop them. */
internal class BlockUserSuccess(private val item: MoreInfoStoryEntity) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
        }
        UserManager.getInstance().removeUserInfo(item.userId)
    }
}
