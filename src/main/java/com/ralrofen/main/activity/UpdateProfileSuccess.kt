/*
 * Handles a successful profile update: the returned user replaces the current one, is saved, and
 * an update event is posted.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper

internal object UpdateProfileSuccess : Function1<UserEntity, Unit> {
    override fun invoke(it: UserEntity) {
        UserManager.instance.setUser(it)
        UserManager.instance.saveUser()
        // Posting after setUser and saveUser lets subscribers that read UserManager see the new
        // user.
        EventBusHelper.post(UpdateBasicInfoSuccessEvent())
    }
}
