package com.ralrofen.message.entity

import com.ralrofen.common.data.entity.CropInfoEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * One conversation of the Messages list as the server sends it (chatUsers, chatUser,
 * chatUsersSearch): the partner's profile summary plus the conversation's last message. Kept on
 * the device as [com.ralrofen.message.db.MessageUsers]. Times are in seconds.
 */
data class ChatUsersListEntity(
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    /** How the avatar is cropped for round thumbnails. */
    var cropInfo: CropInfoEntity = CropInfoEntity(),
    var age: Int = 0,
    var gender: Int = 0,
    var roomId: String = "",
    /** 1 = active account; -1 = the account is gone. */
    var status: Int = 1,
    var blocked: Int = 0,
    var blockedMe: Int = 0,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    /** 1 = premium, 2 = premium plus. */
    var member: Int = 0,
    var verified: Int = 0,
    var verifiedIncome: Int = 0,
    var verifiedIncomeType: Int = 0,
    var verifiedMultiMillionaire: Int = 0,
    var displayCertifiedIncomeIcon: Int = 0,
    var isOnline: Boolean = false,
    var isOnLineRecently: Boolean = false,
    var hiddenOnline: Int = 0,
    var photoCnt: Int = 0,
    var headline: String = "",
    var liked: Int = 0,
    var likedMe: Int = 0,
    var visitedMeCnt: Int = 0,
    var lastMessage: String = "",
    var lastMessageSenderId: String = "",
    var lastHistoryId: String = "",
    /** MessageTypeIdEnum value of the last message, as text. */
    var messageType: String = "",
    /** When the last message was sent. */
    var created: Long = 0L,
    var lastMessageCreated: Long = 0L,
    var newMessageCnt: Int = 0,
    /** Extra JSON of the last message (e.g. a call's state). */
    var x_info: String = "",
    var backgroundUrl: String = "",
    var backgroundAttachId: String = "",
    /** 1 once both sides have written. */
    var realChat: Int = 0,
    var reactionType: Int = 0,
    var matchedExpired: Int = 0,
    var matchedExpiredTime: Long = 0L,
    var canAccessMyPrivate: Int = 0,
    var sentMessageStatus: Int = 0,
    var sentMessageToUserStatus: Int = 0,
    var canWink: Int = 1,
    var isStaff: Int = 0,
    /** "1" while the team channel is subscribed (only then it can be pinned or deleted). */
    var teamChannelIsOpen: String = "",
    var isPinUp: Boolean = false,
    /** When the conversation was pinned; 0 = not pinned. */
    var topTime: Long = 0L,
    var draft: String = "",
    var draftCreated: Long = 0L,
    /** 1 when a chat-history list shows the time above this row. */
    var showTime: Int = 0,
    /** 1 once this partner has been invited to the topic room being shared. */
    var invitedRoom: Int = 0,
) : java.io.Serializable {

    /** A support account (its messages are never hidden). */
    val isSupport: Boolean
        get() = username.equals("support", true) ||
                username.equals("LiveSupport", true) ||
                username.equals("Live Support", true)

    val isBlockedMe: Boolean get() = blockedMe == 1

    val isGold: Boolean get() = member > 0

    val isPremiumPlus: Boolean get() = member == 2

    val isVerified: Boolean get() = verified == 1

    fun incomeVerified(): Boolean = verifiedIncome == 1

    fun multiMillionaireVerified(): Boolean = verifiedMultiMillionaire == 1

    fun isTeamChannelOpen(): String = teamChannelIsOpen

    private fun <T> xInfo(clazz: Class<T>, empty: T): T =
        if (x_info.isBlank()) empty else try {
            JsonUtil.fromJson(x_info, clazz) ?: empty
        } catch (e: Exception) {
            empty
        }

    /** The last message's picture is a Tenor GIF (tentorGif 1). */
    fun xInfoTentorGif(): XInfoTentorGif = xInfo(XInfoTentorGif::class.java, XInfoTentorGif())

    /** The last message's picture is a card (type "greeting_cards"). */
    fun xTentorCardInfo(): XInfoTentorCard = xInfo(XInfoTentorCard::class.java, XInfoTentorCard())

    /** The topic room the last message invites to. */
    fun xInfoInviteTopicInfo(): XInfoInviteTopic = xInfo(XInfoInviteTopic::class.java, XInfoInviteTopic())

    /** The texts that replace the [[...]] placeholders of a team-channel message, in order. */
    fun xInfoTeamChannelJumpInfo(): XInfoTeamChannelJump = xInfo(XInfoTeamChannelJump::class.java, XInfoTeamChannelJump())

    /** The team's own channel rather than a member. */
    val isTeamChannel: Boolean
        get() = messageType == MessageTypeIdEnum.MESSAGE_TYPE_TEAM_CHANNEL.value.toString()

    /** This partner's profile is hidden from the signed-in user. */
    val isHideProfile: Boolean
        get() = hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender)

    /** The match has an expiry time that has passed. */
    fun matchedExpired(): Boolean = matchedExpiredTime > 0 && matchedExpiredTime * 1000 < System.currentTimeMillis()
}
