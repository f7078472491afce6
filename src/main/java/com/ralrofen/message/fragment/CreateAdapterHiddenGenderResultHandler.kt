package com.ralrofen.message.fragment

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.manager.UserManager

internal class CreateAdapterHiddenGenderResultHandler(
    private val hiddenGender: Int,
) : (BooleanEntity) -> Unit {
    /**
     * Success callback for the privacy request: the setting it cleared is cleared here too, so the
     * rooms let the user talk again.
     */
    override fun invoke(it: BooleanEntity) {
        val user = UserManager.getInstance().user ?: return
        if (hiddenGender > 0) user.hiddenGender = 0 else user.hidden = 0
    }
}
