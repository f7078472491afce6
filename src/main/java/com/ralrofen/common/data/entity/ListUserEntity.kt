package com.ralrofen.common.data.entity

/**
 * A user as shown in lists (search, likes, views ...).
 */
data class ListUserEntity(
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var cropInfo: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    var income: Int = 0,
    var verified: Int = 0,
    var verifiedIncome: Int = 0,
    var member: Int = 0,
    var roomId: String = "",
    /** Messages from this user not read yet (chat pushes). */
    var newMessageCnt: Int = 0,
    /** 1 when I like this user. */
    var isLiked: Int = 0,
    /** 1 when I can wink at this user. */
    var canWink: Int = 1,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    var likedMe: Int = 0,
    var disability: Long = 0L,
    @get:JvmName("locationValue")
    var location: LocationEntity = LocationEntity(),
    /** Where the user is now (when shared). */
    @get:JvmName("curLocationValue")
    var curLocation: CurLocationEntity? = null,
    /** 1 when the user hides the current location. */
    @get:JvmName("hiddenCurrentLocationValue")
    var hiddenCurrentLocation: Int = 0,
    /** When the match expires, in seconds; 0 = no expiry. */
    var matchedExpiredTime: Long = 0L,
    /** Number of public photos. */
    var photoCnt: Int = 0,
    /** Online now / online in the last days. */
    var isOnline: Boolean = false,
    var isOnLineRecently: Boolean = false,
    /** TypeConfig.typeOccupation key. */
    var occupation: Long = 0L,
    var verifiedMultiMillionaire: Int = 0,
    /** Set while the pride month runs. */
    var lgbtMonth: LgbtMonthEntity? = null,
    /** 1 when this user blocked the signed-in user. */
    var blockedMe: Int = 0,
    /** 1 when this user hides the online status. */
    var hiddenOnline: Int = 0,
    /** How many times this user viewed the signed-in user. */
    var visitedMeCnt: Int = 0,
    /** 1 while this user is new (not yet seen) in my likes-me / viewed-me / matches list. */
    var new: Int = 0,
    /** 1 once I spent a coin to unlock this user in a list. */
    var usedCoin: Int = 0,
    /** 1 when the user's first-date idea was approved. */
    var approvedIdea: Int = 0,
    /** When I pinned this user to the top of my likes-me list (ms); 0 = not pinned. */
    var topTime: Long = 0L,
    /** 1 when the match with this user has expired. */
    var matchedExpired: Int = 0,
    /** 1 when the member lets others see the certified-income badge. */
    var displayCertifiedIncomeIcon: Int = 0,
    var avatarThumb: String = "",
    /** Profile state: 1 approved, 0 pending, others not shown. */
    var status: Int = 1,
    /** In a chat room: 0 away, 1 online, 2 invisible. */
    var chatroomOnlineStatus: Int = 0,
    /** In a topic room's member list: the room's owner. */
    var isOwner: Boolean = false,
    /** Seconds since the epoch. */
    var lastActiveTime: Long = 0L,
    var verifiedIncomeType: Int = 0,
) : java.io.Serializable {
    /** The support accounts ("support", "LiveSupport", "Live Support"). */
    val isSupport: Boolean
        get() = username.equals("support", true) || username.equals("LiveSupport", true) ||
            username.equals("Live Support", true)
    val isBlockedMe: Boolean get() = blockedMe == 1

    /** Not yet seen in my contact lists. */
    val isNew: Boolean get() = new == 1

    val isApprovedIdea: Boolean get() = approvedIdea == 1

    /** I may wink at this user: winks left for this user and I have photos. */
    val isCanSendWink: Boolean
        get() = canWink == 1 && !com.ralrofen.common.manager.UserManager.getInstance().user?.photos.isNullOrEmpty()

    fun hideOnline(): Boolean = hiddenOnline == 1

    /** This user has liked me. */
    val isLikedMe: Boolean get() = likedMe == 1

    fun incomeVerified(): Boolean = verifiedIncome == 1

    fun multiMillionaireVerified(): Boolean = verifiedMultiMillionaire == 1

    /** The user has lit the pride badge. */
    fun lightLgbtLogo(): Boolean = lgbtMonth?.gotPrideBadge == 1

    val isVerified: Boolean get() = verified == 1
    val isGold: Boolean get() = member > 0

    /** The match has an expiry time that has passed. */
    fun getLocation(): LocationEntity = location

    fun getCurLocation(): CurLocationEntity? = curLocation

    fun getHiddenCurrentLocation(): Int = hiddenCurrentLocation

    /** This user's profile is hidden from the signed-in user. */
    val isHideProfile: Boolean
        get() = !isSelf() && (hidden == 1 ||
                (hiddenGender != 0 && com.ralrofen.common.manager.UserManager.getInstance().user?.gender == hiddenGender))

    fun needHidden(): Boolean = isHideProfile

    /** This is the signed-in user. */
    fun isSelf(): Boolean = userId.isNotEmpty() && userId == com.ralrofen.common.manager.UserManager.getInstance().user?.userId

    fun matchedExpired(): Boolean = matchedExpiredTime > 0 && matchedExpiredTime * 1000 < System.currentTimeMillis()

    /** The team's own channel: a conversation, never a member of these lists. */
    val isTeamChannel: Boolean get() = false
}
