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
) : java.io.Serializable {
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

    /** This is the signed-in user. */
    fun isSelf(): Boolean = userId.isNotEmpty() && userId == com.ralrofen.common.manager.UserManager.getInstance().user?.userId

    fun matchedExpired(): Boolean = matchedExpiredTime > 0 && matchedExpiredTime * 1000 < System.currentTimeMillis()
}
