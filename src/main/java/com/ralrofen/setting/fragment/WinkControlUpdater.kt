package com.ralrofen.setting.fragment

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.manager.UserManager

class WinkControlUpdater(private val action: Long, private val fragment: SettingFragment) :
    Function1<BooleanEntity, Unit> {

    override fun invoke(it: BooleanEntity) {
        UserManager.instance.user?.let { user ->
            // The requested action is cached as a string only when a user is loaded and the server accepts it.
            if (it.result == true) {
                user.isOpenUserSendingWinks = action.toString()
            }
        }
        // Checked only when the cached flag is "0"; with no cached user the switch ends unchecked.
        fragment.controlWink.isChecked = UserManager.instance.user?.isOpenUserSendingWinks == "0"
        fragment.dismissLoading()
    }
}
