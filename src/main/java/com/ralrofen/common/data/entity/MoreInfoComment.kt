/*
 * Holds a comment on a more-info post and decides whether its author is hidden from the viewer.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/** A comment on a "more info" post. */
class MoreInfoComment(
    var commentId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var content: String = "",
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
) : Serializable {
    /**
     * Never hidden from its author; hidden == 1 hides it from all others, a nonzero hiddenGender
     * only from that gender.
     */
    fun needHidden(): Boolean = userId != UserManager.getInstance().user?.userId &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}
