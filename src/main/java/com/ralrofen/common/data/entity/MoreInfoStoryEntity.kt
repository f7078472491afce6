package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/**
 * One user's post in an app center "more info" category (quotes, body shape, ...): its author,
 * text, media, votes (likes), whether the viewer saved (subscribed) it, and its comments.
 * A post is known by its category ([categoryId], [categoryName]) and its author ([userId]).
 */
class MoreInfoStoryEntity(
    var categoryId: Int = 0,
    var categoryName: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    var location: LocationEntity = LocationEntity(),
    var member: Int = 0,
    var verified: Int = 0,
    var verifiedIncome: Int = 0,
    var verifiedIncomeType: Int = 0,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    var content: String = "",
    var smallerContent: String = "",
    var attachments: MutableList<AttachmentEntity> = mutableListOf(),
    var videoAttachments: MutableList<ProfileVideoEntity> = mutableListOf(),
    var comments: MutableList<MoreInfoComment> = mutableListOf(),
    var totalCommentNum: Int = 0,
    var voteCnt: Int = 0,
    /** 1 = the viewer voted (liked) the post. */
    @set:JvmName("changeVoted")
    var voted: Int = 0,
    /** 1 = the viewer saved the post. */
    @set:JvmName("changeSubscribed")
    var subscribed: Int = 0,
    var blocked: Int = 0,
    var blockedMe: Int = 0,
    /** The photo page shown last in the list (not sent by the server). */
    var scrollIndex: Int = 0,
) : Serializable {
    var isVoted: Int
        get() = voted
        set(value) {
            voted = value
        }

    var isSubscribed: Int
        get() = subscribed
        @JvmName("putSubscribed")
        set(value) {
            subscribed = value
        }

    @JvmName("votedState")
    fun isVoted(): Int = voted

    @JvmName("subscribedState")
    fun isSubscribed(): Int = subscribed

    fun setSubscribed(value: Int) {
        subscribed = value
    }

    fun isSelf(): Boolean = userId.isNotEmpty() && userId == UserManager.getInstance().user?.userId

    fun needHidden(): Boolean = !isSelf() &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}
