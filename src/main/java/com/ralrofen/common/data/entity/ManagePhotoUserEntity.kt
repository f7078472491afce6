/*
 * Holds one row of the private-album access lists as a serializable record; its derived members
 * turn the server's 0/1 flags into booleans and check the hiding rule against the signed-in user
 * in UserManager.
 */
package com.ralrofen.common.data.entity

/** A user in my private-album access lists (asked for access, or shared with). */
data class ManagePhotoUserEntity(
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    var location: LocationEntity = LocationEntity(),
    var disability: Long = 0L,
    var member: Int = 0,
    var verified: Int = 0,
    var verifiedIncome: Int = 0,
    var verifiedMultiMillionaire: Int = 0,
    var approvedIdea: Int = 0,
    var photoCnt: Int = 0,
    var liked: Int = 0,
    var likedMe: Int = 0,
    var matchedExpiredTime: Long = 0L,
    var isOnline: Boolean = false,
    var isOnLineRecently: Boolean = false,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    var blockedMe: Int = 0,
    /** 1 while the row is new to me (not yet seen). */
    var isNew: Int = 0,
) : java.io.Serializable {
    val isApprovedIdea: Boolean get() = approvedIdea == 1
    val isBlockedMe: Boolean get() = blockedMe == 1
    /**
     * Never hidden from its own author; hidden == 1 hides it from everyone else, while a nonzero
     * hiddenGender hides it only from viewers of that gender, e.g. hiddenGender 2 hides it from a
     * viewer whose gender is 2.
     */
    val isHideProfile: Boolean
        get() = userId != com.ralrofen.common.manager.UserManager.getInstance().user?.userId && (hidden == 1 ||
                (hiddenGender != 0 && com.ralrofen.common.manager.UserManager.getInstance().user?.gender == hiddenGender))

    fun incomeVerified(): Boolean = verifiedIncome == 1
    fun multiMillionaireVerified(): Boolean = verifiedMultiMillionaire == 1
    /**
     * matchedExpiredTime is in seconds, so it is scaled to milliseconds before the clock
     * comparison; 0 means no expiry.
     */
    fun matchedExpired(): Boolean = matchedExpiredTime > 0 && matchedExpiredTime * 1000 < System.currentTimeMillis()
}
