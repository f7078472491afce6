package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/** One user's review (1-5 stars and a text) of an app center item. */
data class AppCenterReviewEntity(
    var reviewId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var score: Float = 0f,
    var content: String = "",
    /** Likes of the review, and whether the signed-in user liked it (1). */
    var voteCnt: Int = 0,
    var isVoted: Int = 0,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
) : Serializable {

    /** The author's profile is hidden from the signed-in user, fully or by gender. */
    fun needHidden(): Boolean = userId != UserManager.getInstance().user?.userId &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}
