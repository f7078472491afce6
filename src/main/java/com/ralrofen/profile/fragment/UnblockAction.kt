/*
 * Applies a successful unblock from the profile screen to local state and tells the rest of the
 * app about it.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.libs.utils.EventBusHelper

/**
 * 冲用户资料界面点击屏蔽解除屏蔽
 */
class UnblockAction(
    private val entity: UserEntity,
    private val fragment: ProfileFragment,
    private val successFun: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before the entity goes to the adapter, so the adapter is handed the
        // unblocked state.
        entity.blocked = 0
        fragment.userAdapter.userEntity = entity
        // The caller's optional callback runs before the update event is posted.
        successFun?.invoke()

        //发送用户状态更新EVENT BUS
        EventBusHelper.post(
            UpdateUserStateEvent(entity.userId, blocked = 0)
        )
    }
}
