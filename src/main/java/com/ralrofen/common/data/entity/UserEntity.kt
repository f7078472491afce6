package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * The full profile of a user as the API returns it (sign-in, profile info ...). Gson fills it, so
 * the field names are the JSON keys. Type fields (gender, body, religion ...) hold the key of a
 * TypeConfig entry; 0 means not answered.
 */
data class UserEntity(
    var userId: String = "",
    var email: String = "",
    /** 1 when the email address is verified. */
    var emailVerified: Int = 0,
    var phone: String = "",
    var phoneCountry: String = "",
    var username: String = "",
    var avatar: String = "",
    /** Unix time, in seconds, as a string. */
    var birthday: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    var location: LocationEntity = LocationEntity(),
    var headline: String = "",
    var about: String = "",
    var income: Int = 0,
    var height: Int = 0,
    var body: Int = 0,
    var eyes: Int = 0,
    var hair: Int = 0,
    var sign: Int = 0,
    var education: Int = 0,
    var ethnicity: Int = 0,
    var language: Int = 0,
    var politicalBelief: Int = 0,
    var religion: Int = 0,
    var occupation: Int = 0,
    var smoke: Int = 0,
    var drink: Int = 0,
    var haveChildren: Int = 0,
    var wantChildren: Int = 0,
    var pet: Int = 0,
    var personality: Int = 0,
    var hobby: Int = 0,
    var favoriteMusic: Int = 0,
    var matchAbout: String = "",
    var matchGender: Int = 0,
    var matchAge: AgeRangeEntity = AgeRangeEntity(),
    var matchRelationship: Int = 0,
    var photos: MutableList<PhotoEntity> = mutableListOf(),
    var privateAlbum: MutableList<PhotoEntity> = mutableListOf(),
    /** 0: not a paying member. */
    var member: Int = 0,
    var autoRenew: Int = 0,
    /** Photo verification state; 3 = rejected, with the reason in verifyPhotoRejectReason. */
    var verified: Int = 0,
    var verifyPhotoRejectReason: String = "",
    /** Greater than 0 when only the gender is hidden from others. */
    var hiddenGender: Int = 0,
    /** 1 when staff is signed in as this user. */
    var impersonate: Int = 0,
    /** Registration time, in seconds or milliseconds. */
    var created: Long = 0L,
    var pushedAppsflyerUserId: String = "",
    /** Sent with a sign-in refused for reCAPTCHA: the site key to verify with. */
    var siteKey: String = "",
    /** Sent with a sign-in that needs an email code: the key to send back with the code. */
    var twoFactorKey: String = "",
) : Serializable {

    /** A paying (gold) member. */
    val isGold: Boolean get() = member > 0

    @JvmName("isGoldMember")
    fun isGold(): Boolean = isGold

    @JvmName("isEmailVerified")
    fun emailVerified(): Boolean = emailVerified == 1
}
