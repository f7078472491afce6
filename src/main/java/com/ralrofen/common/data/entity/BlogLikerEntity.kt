/*
 * One user who liked a blog post, plus whether their profile must be hidden.
 */
package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/** A user who liked a blog post. */
data class BlogLikerEntity(
    var blogId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
) : Serializable {

    /**
     * Your own entry is never hidden; hidden == 1 hides from everyone else, and hiddenGender hides
     * only from signed-in users of that gender.
     */
    fun needHidden(): Boolean = userId != UserManager.getInstance().user?.userId &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}
