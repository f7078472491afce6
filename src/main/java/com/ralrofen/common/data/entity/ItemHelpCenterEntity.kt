package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager

/**
 * One help-center post: a user asking for ([type] 1) or offering (2) help, with [help] as its text,
 * its likes ([voted]: the viewer liked it) and comment count, and its author's profile.
 */
class ItemHelpCenterEntity(
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    var city: String = "",
    var stateAbbr: String = "",
    var countCode: String = "",
    var member: Int = 0,
    var verified: Int = 0,
    var verifiedIncome: Int = 0,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    var help: String = "",
    var type: Int = 0,
    var likeCnt: Int = 0,
    var commentCnt: Int = 0,
    var voted: Int = 0,
    var blocked: Int = 0,
    var blockedMe: Int = 0,
) {
    fun needHidden(): Boolean = userId != UserManager.getInstance().user?.userId &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}
