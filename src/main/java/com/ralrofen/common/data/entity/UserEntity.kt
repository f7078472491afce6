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
    /** 1 when I let the user of this profile see my private photos. */
    var canAccessMyPrivate: Int = 0,
    /** Unix time, in seconds, as a string. */
    var birthday: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    /** 1 once the user has changed gender / birthday (each may be changed once). */
    var changedGender: Int = 0,
    var changedBirthday: Int = 0,
    var location: LocationEntity = LocationEntity(),
    /** The user's last known position and its address (null until known). */
    var curLocation: LocationAndGPSEntity? = null,
    /** 1 once the user has set up a blog (name and description); 0 = not yet. */
    var existBlog: Int = 0,
    /** 1 when the user has blog posts. */
    var hasBlog: Int = 0,
    /** 1 when this user blocked the viewer (always 0 for the signed-in user). */
    var blockedMe: Int = 0,
    /** Seconds since the epoch. */
    var lastActiveTime: Long = 0L,
    var verifiedIncomeType: Int = 0,
    /** The chat room (conversation) id with the viewer. */
    var roomId: String = "",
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
    /** Sum of the TypeConfig.typeMatchGender keys wanted (binary list). */
    var matchGender: Long = 0L,
    /** TypeConfig.typeSexuality key. */
    var sexuality: Long = 0L,
    /** Sum of the TypeConfig.typeDisability keys wanted in a match. */
    var matchDisability: Long = 0L,
    /** TypeConfig distance key of the match filter. */
    var matchDistance: Long = 0L,
    var matchAge: AgeRangeEntity = AgeRangeEntity(),
    var matchRelationship: Int = 0,
    var photos: MutableList<PhotoEntity> = mutableListOf(),
    var privateAlbum: MutableList<PhotoEntity> = mutableListOf(),
    /** 1 when the signed-in user has blocked this user. */
    var blocked: Int = 0,
    /** My access to this user's private album: 0 none, 1 granted, 2 requested. */
    var privateAlbumStatus: Int = 0,
    /** 1 once the signed-in user asked this user to post photos. */
    var hasRequestedPhoto: Int = 0,
    var profileVideo: MutableList<ProfileVideoEntity> = mutableListOf(),
    /** 0: not a paying member. */
    var member: Int = 0,
    var autoRenew: Int = 0,
    /** The store of the last payment (3 = Google Play) and Google Play's subscription state (e.g. 5 on hold, 13 expired). */
    var lastPayWay: Int = 0,
    var googlePlayNotifyStatus: Int = 0,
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
    /** 1 while the profile is hidden from everyone (privacy "hidden_all"). */
    var hidden: Int = 0,
    /** Privacy "hidden_except_liked": 1 shown only to liked users, 2 to liked users and premium members. */
    var hiddenExceptLiked: Int = 0,
    /** Privacy "hidden_except_same_disability": 1 shown only to users with the same condition. */
    var hiddenExceptSameDisability: Int = 0,
    /** Account state; 1 = active. */
    var status: Int = 0,
    /** End of the membership, Unix seconds. */
    var expiredDate: Long = 0L,
    /** Days left in the membership. */
    var remainingDay: Int? = null,
    /** Plan of the last payment, e.g. "week", "month". */
    var lastPaymentPlan: String = "",
    /** 1 when the user must verify the identity before going on. */
    var mandatoryVerificationFlag: Int = 0,
    var phoneVerified: Int = 0,
    var needVerifyPhone: Int = 0,
    /** Id of the privacy policy / service agreement version the user agreed to (see app/ppsa). */
    var agreedPpsaID: String? = null,
    /** 1 when self-video verification is not offered to this user. */
    var hiddenVideo: Int = 0,
    /** 1 when the user has no approved main photo. */
    var noMainPhoto: Int = 0,
    /** 1 when the user may use app coins. */
    var isCanUseCoin: Int = 0,
    /** Coins left to unlock single users in the likes-me / viewed-me lists. */
    var coins: Int = 0,
    /** 1 when boost is offered to this user. */
    var showBoost: Int = 1,
    var verifiedAdvanced: Int = 0,
    var approvedIdea: Int = 0,
    var verifiedIncome: Int = 0,
    var verifiedMultiMillionaire: Int = 0,
    var socialMediaBadges: MutableList<SocialMediaBadgesUserEntity>? = null,
    /** Set while the pride month runs. */
    var lgbtMonth: LgbtMonthEntity? = null,
    /** Sum of the TypeConfig.typeDisability keys of the user (living with). */
    var disability: Long = 0L,
    var luxuryAlbum: MutableList<PhotoEntity> = mutableListOf(),
    var petAlbum: MutableList<PhotoEntity> = mutableListOf(),
    /** How many private photos the user has (the photos themselves may be withheld). */
    var privateAlbumCnt: Int = 0,
    var customAlbum: MutableList<CustomAlbumEntity> = mutableListOf(),
    /** 1 once the user accepted the community guidelines. */
    var agreeGuidelines: Int = 0,
    /** 1 once the user accepted Tenor's terms for GIF search in chat. */
    var agreeTenorPrivacyPolicy: Int = 0,
    /** 1 once staff approved the account. */
    var approved: Int = 1,
    /** The user's fun questions (the question shown and how many were answered). */
    var question: ProfileQuestionEntity = ProfileQuestionEntity(),
) : Serializable {

    /** A paying (gold) member. */
    val isGold: Boolean get() = member > 0

    /** The phone number has been verified. */
    fun phoneVerified(): Boolean = phoneVerified == 1

    @JvmName("isGoldMember")
    fun isGold(): Boolean = isGold

    @JvmName("isEmailVerified")
    fun emailVerified(): Boolean = emailVerified == 1

    val isVerified: Boolean get() = verified == 1

    /** The verification photo waits for review (verified == 2). */
    val isVerifyPhotoPending: Boolean get() = verified == 2

    fun accountApproved(): Boolean = approved == 1

    @JvmName("isVerifiedUser")
    fun isVerified(): Boolean = isVerified

    fun hideAll(): Boolean = hidden != 0

    fun isMyProfileHidden(): Boolean = hidden != 0

    @get:JvmName("myProfileHidden")
    val isMyProfileHidden: Boolean get() = hidden != 0

    /** Privacy switches (setProfilePrivacy keys hidden_view, hidden_online, hidden_current_location, is_open_profile), 1 = on. */
    var hiddenView: Int = 0
    var hiddenOnline: Int = 0
    var hiddenCurrentLocation: Int = 0
    var openProfile: Int = 0
    /** Sum of the gender keys the user hides from (several at once). */
    var hiddenFromGender: Int = 0

    fun anonymous(): Boolean = hiddenView == 1

    fun hideOnline(): Boolean = hiddenOnline == 1

    fun hideCurrentLocation(): Boolean = hiddenCurrentLocation == 1

    val isOpenGlobalProfile: Boolean get() = openProfile == 1

    val isShowLikeOnly: Boolean get() = hiddenExceptLiked == 1

    @JvmName("isShowLikeOnlyFun")
    fun isShowLikeOnly(): Boolean = isShowLikeOnly

    val isShowLikeAndPremium: Boolean get() = hiddenExceptLiked == 2

    @JvmName("isShowLikeAndPremiumFun")
    fun isShowLikeAndPremium(): Boolean = isShowLikeAndPremium

    val isShowSameSTD: Boolean get() = hiddenExceptSameDisability == 1

    @JvmName("isShowSameSTDFun")
    fun isShowSameSTD(): Boolean = isShowSameSTD

    fun isShowBoost(): Boolean = showBoost == 1

    val isCanUseCoins: Boolean get() = isCanUseCoin == 1

    /** Self-video verification is not offered: verify by ID instead. */
    fun hiddenVideo(): Boolean = hiddenVideo == 1

    val isBlocked: Boolean get() = blocked == 1

    /** This user blocked the signed-in user. */
    val isBlockedMe: Boolean get() = blockedMe == 1

    /** 1 when the signed-in user keeps this user out of their search results. */
    var hideFromSearch: Int = 0

    val isHideFromSearch: Boolean get() = hideFromSearch == 1

    /** As seen by the signed-in user: I like this user (1), this user likes me (1), we matched (1). */
    var liked: Int = 0
    var likedMe: Int = 0
    var matched: Int = 0

    fun isMatch(): Boolean = matched == 1

    /** 1 while the signed-in user may still wink at this user. */
    var canWink: Int = 1

    /** 1 once our match has expired. */
    var matchedExpired: Int = 0

    fun matchedExpired(): Boolean = matchedExpired == 1

    /** My private note about this user and when it was saved (Unix seconds, as text). */
    var note: String = ""
    var noteDate: String = ""

    /** Registration time as "yyyy-MM-dd HH:mm:ss" (UTC); null when not sent. */
    var createdAt: String? = null

    /** 1 while profile changes wait for review. */
    var pending: Int = 0

    /** The conditions (sum of TypeConfig.typeDisability keys) a profile hidden by "hidden_except_same_disability" is shown to. */
    var disabilityPreferences: Long = 0L

    fun profilePending(): Boolean = pending == 1

    /** TypeConfig keys (sums of keys for multiple choices). */
    var relation: Long = 0L
    var marital: Long = 0L
    var netWorth: Long = 0L
    /** 1 when a new verification photo may be sent (the last one was reviewed). */
    var canSendVerifyPhoto: Int = 0
    /** The last multimillionaire review: "1" passed, "0" pending, "2" refused. */
    var lastMultiMillionaireStatus: String = ""
    var verifyIngMultiMillionaire: Int = 0
    /** Certificates of the passed income / multimillionaire / quality-single verifications. */
    var verifiedIncomeAttach: String = ""
    var verifiedMultimillionaireAttach: String = ""
    var verifiedAdvancedAttach: String = ""
    /** 0 shows the certified-income icon on the profile, 1 hides it. */
    var displayCertifiedIncomeIcon: Int = 0
    /** The real name on the quality-single certificate and which name it shows (1 username, 2 real name). */
    var advancedRealName: String = ""
    var advancedDisplayType: Int = 0
    var receivedGardasilVaccine: Long = 0L
    var positiveSince: Long = 0L
    var school: String = ""
    var detailOccupation: String? = null
    var favoriteThings: String = ""
    var personalityDesc: String = ""
    var learnedFromExperience: String = ""
    var music: SpotifyMusicEntity = SpotifyMusicEntity()
    var businessStory: ProfileStoryEntity = ProfileStoryEntity()
    var bodyShapeStory: ProfileStoryEntity = ProfileStoryEntity()
    var myFavoriteDailyQuotes: ProfileStoryEntity = ProfileStoryEntity()
    var thingsRecommendToCommunity: ProfileStoryEntity = ProfileStoryEntity()
    var userFavorites: ProfileStoryEntity = ProfileStoryEntity()
    var storyOfCharity: ProfileStoryEntity? = null

    /** The perfect-date ideas, who liked the first one and whether I did ("1") or not ("0"). */
    var perfectDate: MutableList<PerfectDateEntity> = mutableListOf()
    var perfectLikeList: MutableList<BaseUserStatusEntity> = mutableListOf()
    var perfectLikeStatus: String = "0"

    /** The newest comments on the profile and how many there are in all. */
    var lastProfileComment: MutableList<ProfileCommentEntity> = mutableListOf()
    var profileCommentNumber: Int = 0

    /** The fun question shown on the profile, with the count answered. */
    var funQuestionAnswer: QuestionEntity? = null
    var myQuestion: MyQuestionEntity? = null

    /** Counts of the user's moments and blogs. */
    var momentCnt: Int = 0
    var blogCnt: Int = 0

    fun hasAnyPost(): Boolean = momentCnt > 0 || blogCnt > 0 || hasBlog == 1

    val isCanSendWink: Boolean get() = canWink == 1

    /** This is the signed-in user's own profile. */
    fun isSelf(): Boolean = userId == com.ralrofen.common.manager.UserManager.getInstance().user?.userId

    /** 1 when this user takes winks only from verified Gold members. */
    var onlyPremiumVerifiedWink: Int = 0

    /** This user takes winks only from verified Gold members and the signed-in user is not one. */
    fun limitPremiumAndVerifyWinkOnly(): Boolean {
        val me = com.ralrofen.common.manager.UserManager.getInstance().user
        return onlyPremiumVerifiedWink == 1 && !(me?.isGold == true && me.isVerified)
    }

    /** The user has private photos (their count is sent even when the photos are withheld). */
    fun hasPrivatePhoto(): Boolean = privateAlbumCnt > 0 || privateAlbum.isNotEmpty()

    val userName: String get() = username

    /** The help-center entry of the profile; empty = none. */
    var help: String = ""

    /** The chosen friendly jokes (text) and how many there are. */
    var friendlyJoke: String = ""
    var friendlyJokeCnt: Int = 0

    /** Fun questions both of us answered. */
    var sameQuestionCount: Int = 0

    var customizedHobbyList: MutableList<CustomizedHobbyEntity> = mutableListOf()

    /** Photos from the linked Instagram account (empty when none is linked). */
    var insPhotos: MutableList<PhotoEntity> = mutableListOf()

    /** Takes the public album's new order: its photos, the first being the avatar. */
    fun updatePhotoList(album: AlbumEntity) {
        photos = album.photos.toMutableList()
        album.photos.firstOrNull()?.let { avatar = it.url }
    }

    /** The life wish; null until loaded. */
    var wishGoal: LifeWishEntity? = null

    /** The linked Google account (empty when none) and its email. */
    var googleUid: String = ""
    var googleEmail: String = ""

    /** "1" while members may send me winks, "0" when I turned winks from others off. */
    var isOpenUserSendingWinks: String = "1"

    /**
     * Whether this (signed-in) user's profile is hidden from [user]: hidden from everyone, or
     * only from [user]'s gender (hiddenGender holds that gender).
     */
    /** This (other) user's profile is hidden from the signed-in user. */
    val isHideProfile: Boolean
        get() {
            val me = com.ralrofen.common.manager.UserManager.getInstance().user
            if (me?.userId == userId) return false
            return hidden == 1 || (hiddenGender != 0 && me?.gender == hiddenGender)
        }

    fun isHideProfileForUser(user: Any): Boolean {
        if (hidden == 1) return true
        return hiddenGender > 0 && user is UserEntity && user.gender == hiddenGender
    }

    fun isVerifiedAdvanced(): Boolean = verifiedAdvanced == 1

    fun isApprovedIdea(): Boolean = approvedIdea == 1

    fun incomeVerified(): Boolean = verifiedIncome == 1

    fun multiMillionaireVerified(): Boolean = verifiedMultiMillionaire == 1

    fun lastPaymentIsWeek(): Boolean = lastPaymentPlan == "week"

    /** The pride month is running for this user. */
    fun isLgbtMonth(): Boolean = lgbtMonth != null

    /** The user has lit the pride badge. */
    fun lightLgbtLogo(): Boolean = lgbtMonth?.gotPrideBadge == 1

    /** The pride month page is due: the month runs, the badge is not lit and it was not shown yet. */
    fun showLgbtMonthDialog(): Boolean = lgbtMonth?.let { it.gotPrideBadge != 1 && it.lastPrideBadgePopupTime == 0L } ?: false
}
