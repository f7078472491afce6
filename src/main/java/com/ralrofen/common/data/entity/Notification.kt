package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/**
 * One row of the activity notification list (notification/list). [type] tells what happened,
 * e.g. 9 profile comment, 10/11 moment like/comment, 17-20 blog, 25/26 anonymous chat room
 * request, 34/35 pet photo comment/like.
 */
data class Notification(
    var notificationId: String = "",
    var type: Int = 0,
    /** The profile id of the user who caused the notification. */
    var profId: Int? = null,
    var username: String = "",
    var avatar: String = "",
    /** Server text describing the event. */
    var descr: String = "",
    /** Unix time, in seconds. */
    var created: Long = 0L,
    /** 1 while unread. */
    var isNew: Int = 0,
    var timelineId: String = "",
    var blogId: String = "",
    var blogTitle: String = "",
    var attachId: String = "",
    var companionId: String? = null,
    /** Anonymous chat room request: 0 pending, 1 accepted, 2 declined. */
    var allowViewProfile: Int = 0,
    /** 1 when the sender hides the profile. */
    var isHidden: Int = 0,
    /** Greater than 0 when the sender hides the profile from this gender. */
    var hiddenGender: Int = 0,
) : Serializable {

    /**
     * The sender's profile is hidden from the logged-in user, either completely or by gender.
     */
    fun needHidden(): Boolean =
        isHidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender)

    /** Sent by the support account. */
    fun isSupport(): Boolean = username.equals("support", true) ||
            username.equals("LiveSupport", true) ||
            username.equals("Live Support", true)
}
