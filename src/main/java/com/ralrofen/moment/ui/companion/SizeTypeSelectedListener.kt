/*
 * Stores the chosen invite size type on the activity and shows its label from
 * CompanionTypeManager. It then calls setRightState so that it sees the new type.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.manager.CompanionTypeManager

class SizeTypeSelectedListener(private val activity: CompanionAddActivity) : (Int) -> Unit {
    override fun invoke(type: Int) {
        activity.inviteSizeType = type
        activity.sizeTv.text = CompanionTypeManager.instance.companionInviteType[type]
        activity.setRightState()
    }
}
