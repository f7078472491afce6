package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/** A comment on a treatment or inspirational story, with its author. */
data class TreatmentStoryComment(
    var commentId: String = "",
    var content: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var avatarThumb: String = "",
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
) : Serializable {

    /** The author (this comment's user fields). */
    val commentator: TreatmentStoryComment get() = this

    /** The author's profile is hidden from the signed-in user, fully or by gender. */
    fun needHidden(): Boolean = userId != UserManager.getInstance().user?.userId &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}

/** A page of story comments. */
data class StdTreatmentStoryCommentListEntity(
    var list: MutableList<TreatmentStoryComment> = mutableListOf(),
)
