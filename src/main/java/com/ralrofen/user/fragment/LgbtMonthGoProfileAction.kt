/*
 * Stores the received user as the current user, posts a basic-info update event, then opens that
 * user's profile with the dialog as the page source.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.libs.utils.EventBusHelper

internal object LgbtMonthGoProfileAction : (UserEntity) -> Unit {
    override fun invoke(it: UserEntity) {
        UserManager.instance.user = it
        EventBusHelper.post(UpdateBasicInfoSuccessEvent())
        // The id is read back through the manager, so it belongs to the user stored just above.
        goProfile(userId = UserManager.instance.user!!.userId, pageFrom = "Lgbt_month_dialog")
    }
}
