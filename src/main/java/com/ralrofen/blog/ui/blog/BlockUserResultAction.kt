/*
 * Handles the block-user response. A true result posts an UpdateUserStateEvent that marks the
 * author blocked. UserManager's info for that user is removed whether or not the result is true.
 */
package com.ralrofen.blog.ui.blog

import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

internal class BlockUserResultAction(private val item: BlogEntity) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        if (it.result) {
            EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
        }
        UserManager.instance.removeUserInfo(item.userId)
    }
}
