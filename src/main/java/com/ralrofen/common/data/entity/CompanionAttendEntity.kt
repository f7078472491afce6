/*
 * Holds an attendee record and derives whether its profile should be hidden.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

data class CompanionAttendEntity(
    val blockedMe: Int = 0,
    var blocked: Int = 0,
    val disability: String = "",
    val is_host: Int = 0,
    val more: CompanionAttendMoreEntity = CompanionAttendMoreEntity(),
    val location: LocationEntity = LocationEntity(),
    val profile: ListUserEntity = ListUserEntity(),
    val joinType:Int = 0
) : Serializable {
    /**
     * Only 1 counts as blocked; 0 and any other value read as false.
     */
    fun isBlocked():Boolean{
        return 1 == blocked
    }
    fun isBlockedMe():Boolean{
        return 1 == blockedMe
    }

    /**
     * True when more.hidden is 1, a non-zero hiddenGender equals the logged-in user's gender, or
     * either block flag is 1; never when profile is the user's own.
     */
    fun isHideProfile():Boolean{
        //如果是隐藏对方信息，或者有隐藏登陆用户性别，或者被屏蔽
        return (1 == more.hidden || (0 != more.hiddenGender && UserManager.getInstance().user?.gender == more.hiddenGender)||(blocked == 1 || blockedMe == 1))&& !profile.isSelf()
    }
}
