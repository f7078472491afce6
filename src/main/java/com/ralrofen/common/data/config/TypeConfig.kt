package com.ralrofen.common.data.config

/**
 * The option lists of the profile fields, shared by the whole app.
 */
class TypeConfig private constructor() {

    companion object {
        private const val KEY_PROFILE_OPTION = "key_profile_option"

        val instance: TypeConfig by lazy { TypeConfig() }

        @JvmName("instanceOf")
        fun getInstance(): TypeConfig = instance
    }

    /** Built in until the server's option lists arrive: 1 man, 2 woman (see [isMale], [isFemale]). */
    var typeGender = TypeEntityList(data = listOf(TypeEntity(1L, "Man"), TypeEntity(2L, "Woman")))
    /** Annual income options (keys as the server sends them). */
    var typeIncome = TypeEntityList()
    /** Favourite-thing groups, each with its options in [TypeEntity.child]. */
    var typeFavoriteThings: List<TypeEntity> = emptyList()
    /** Living-with (STD) options, keyed by bit. */
    var typeDisability = TypeEntityList(isBinary = true)
    /** The same options, short names. */
    var typeDisabilityAbbr = TypeEntityList(isBinary = true)
    /** The premium winks offered (empty: the app's own list). */
    var premiumWink: MutableList<com.ralrofen.common.helper.PremiumWinkIconEntity> = mutableListOf()
    var typePets = TypeEntityList()
    var typeSexuality = TypeEntityList()
    /** The first-date idea categories, in groups (the same ids and names as the server's). */
    var typeFirstDateIdea: List<PerfectDataCategoryEntity> = listOf(
        PerfectDataCategoryEntity(1L, "Food & drink", listOf(PerfectDataCategoryChildEntity(11L, "Coffee date"), PerfectDataCategoryChildEntity(12L, "Dinner out"), PerfectDataCategoryChildEntity(13L, "Cooking together"))),
        PerfectDataCategoryEntity(2L, "Outdoors", listOf(PerfectDataCategoryChildEntity(21L, "Hiking"), PerfectDataCategoryChildEntity(22L, "Picnic in the park"), PerfectDataCategoryChildEntity(23L, "Beach day"))),
        PerfectDataCategoryEntity(3L, "Culture", listOf(PerfectDataCategoryChildEntity(31L, "Museum visit"), PerfectDataCategoryChildEntity(32L, "Live music"), PerfectDataCategoryChildEntity(33L, "Movie night"))),
    )
    /** The genders a member may look for (keys are bits; several may be chosen). */
    var typeMatchGender = TypeEntityList(isBinary = true, data = listOf(TypeEntity(1L, "Men"), TypeEntity(2L, "Women")))
    /** Match distances in kilometres (apps that filter by km). */
    var typeDistance = TypeEntityList()
    /** Match distances offered when the spark deck is empty: 8 near me (the default), 0 anywhere. */
    var typeDistanceSparkIsEmpty = TypeEntityList(data = listOf(TypeEntity(8L, "Near me"), TypeEntity(0L, "Anywhere")))
    /** Occupation options (keys are bit values, one chosen). */
    var typeOccupation = TypeEntityList()
    /**
     * Heights: key = centimetres, customHeightKey = the position on the height slider (0..100).
     * Built in (120-220 cm) until the server's list arrives: the search filters need a non-empty table.
     */
    var typeHeight = TypeEntityList(data = (120..220).map { cm ->
        val inches = Math.round(cm / 2.54).toInt()
        TypeEntity(cm.toLong(), "${inches / 12}'${inches % 12}\" ($cm cm)", customHeightKey = cm - 120)
    })
    /** Profile options keyed by bit, so the search filters can choose several (sum of keys). */
    var typeBody = TypeEntityList(isBinary = true)
    var typeMarital = TypeEntityList(isBinary = true)
    var typeReligion = TypeEntityList(isBinary = true)
    var typeEthnicity = TypeEntityList(isBinary = true)
    var typeSmoke = TypeEntityList(isBinary = true)
    var typeDrink = TypeEntityList(isBinary = true)
    var typeHaveChildren = TypeEntityList(isBinary = true)
    var typeWantChildren = TypeEntityList(isBinary = true)
    var typeEducation = TypeEntityList(isBinary = true)
    /** The relationships looked for. */
    var typeRelation = TypeEntityList(isBinary = true)
    var typeSign = TypeEntityList(isBinary = true)
    var typeHair = TypeEntityList(isBinary = true)
    var typeEye = TypeEntityList(isBinary = true)
    var typeLanguage = TypeEntityList(isBinary = true)
    var typePolitical = TypeEntityList(isBinary = true)
    var typeMusic = TypeEntityList(isBinary = true)
    var typeInterest = TypeEntityList(isBinary = true)
    var typeInterestShort = TypeEntityList(isBinary = true)
    var typePersonality = TypeEntityList(isBinary = true)
    var typePersonalityShort = TypeEntityList(isBinary = true)
    /** The genders a bisexual member may hide from (keys are bits). */
    var typeBiPrivacyGender = TypeEntityList(isBinary = true)
    var typeNetWorth = TypeEntityList()
    var typeReceivedHpv = TypeEntityList()
    var typePositiveSince = TypeEntityList()
    var typeDeleteAccountReason = TypeEntityList()
    /**
     * Search distances (key = miles; 0 = anywhere), shown on the search filter's slider. Built in
     * until the server's list arrives (it is fetched a few seconds after start): the slider needs entries.
     */
    var typeFilterDistance = TypeEntityList(data = listOf(10L, 25L, 50L, 100L, 250L).map { TypeEntity(it, "$it miles") })
    /** The reasons offered when reporting a chat image or sticker. */
    var typeMsgImageReport = TypeEntityList()
    /** The moment hashtags offered when posting (key = tag id, value = "#tag"). */
    var typeHashTag = TypeEntityList().apply { isLocal = true }
    /** Moment text to show in place of the stored text (stored -> shown). */
    var hashtagReplaceMap: MutableMap<String, String> = mutableMapOf()
    /** A member's status in the chat room: 0 away, 1 online, 2 invisible (gold members). */
    var typeChatRoomOnLineStatus = TypeEntityList(
        data = listOf(TypeEntity(0L, "Away"), TypeEntity(1L, "Online"), TypeEntity(2L, "Invisible", needGold = true))
    )
    /**
     * Feedback topics: 2 payment, 4 sign-in, 8 email verification, 2048 app experience, 4096 profile
     * video, 5096 suspended account (verify with a photo ID).
     */
    var typeFeedback = TypeEntityList(
        data = listOf(
            TypeEntity(1L, "General question"), TypeEntity(2L, "Payment & Premium membership"),
            TypeEntity(4L, "Sign in & password"), TypeEntity(8L, "Email verification"),
            TypeEntity(16L, "Report a member"), TypeEntity(2048L, "App experience"),
            TypeEntity(4096L, "Profile video"), TypeEntity(5096L, "Suspended account")
        )
    )
    /** The covers a fun event may take (key = cover key, value = its picture). */
    var typeCompanionCover = TypeEntityList()

    @JvmName("typeCompanionCoverList")
    fun getTypeCompanionCover(): TypeEntityList = typeCompanionCover

    @JvmName("typeHashTagList")
    fun getTypeHashTag(): TypeEntityList = typeHashTag

    /** The served topic room covers (empty until the options are fetched). */
    var topicBackground: List<com.ralrofen.common.data.entity.TopicCoverEntity> = emptyList()

    init {
        // The lists of the last run, until the server answers again.
        runCatching {
            val saved = com.ralrofen.common.util.SharedPreferenceUtil[KEY_PROFILE_OPTION, ""]
            if (saved.isNotEmpty()) updateTypeConfig(
                com.ralrofen.libs.utils.json.JsonUtil.fromJson(saved, com.ralrofen.common.data.entity.ProfileOptionEntity::class.java),
                save = false
            )
        }
    }

    /** Keeps the option lists the server answered (and, with [save], for the next start). */
    fun updateTypeConfig(option: com.ralrofen.common.data.entity.ProfileOptionEntity, save: Boolean = true) {
        if (save) com.ralrofen.common.util.SharedPreferenceUtil.put(KEY_PROFILE_OPTION, com.ralrofen.libs.utils.json.JsonUtil.toJson(option))
        topicBackground = option.topicBackground ?: emptyList()
        fun keep(list: TypeEntityList?, store: (TypeEntityList) -> Unit) {
            if (list != null && !list.data.isNullOrEmpty()) store(list)
        }
        keep(option.gender) { typeGender = it }
        keep(option.matchGender) { typeMatchGender = it }
        keep(option.income) {
            typeIncome = it
            // The search filter's income choices are read from this cache.
            com.ralrofen.common.util.SharedPreferenceUtil.put("key_income_config", com.ralrofen.libs.utils.json.JsonUtil.toJson(it.data))
        }
        keep(option.height) { typeHeight = it }
        keep(option.body) { typeBody = it }
        keep(option.marital) { typeMarital = it }
        keep(option.religion) { typeReligion = it }
        keep(option.ethnicity) { typeEthnicity = it }
        keep(option.smoke) { typeSmoke = it }
        keep(option.drink) { typeDrink = it }
        keep(option.haveChildren) { typeHaveChildren = it }
        keep(option.wantChildren) { typeWantChildren = it }
        keep(option.education) { typeEducation = it }
        keep(option.occupation) { typeOccupation = it }
        keep(option.relation) { typeRelation = it }
        keep(option.disability) { typeDisability = it }
        keep(option.disabilityAbbr) { typeDisabilityAbbr = it }
        keep(option.sexuality) { typeSexuality = it }
        keep(option.pets) { typePets = it }
        keep(option.sign) { typeSign = it }
        keep(option.hair) { typeHair = it }
        keep(option.eye) { typeEye = it }
        keep(option.language) { typeLanguage = it }
        keep(option.political) { typePolitical = it }
        keep(option.netWorth) { typeNetWorth = it }
        keep(option.receivedHpv) { typeReceivedHpv = it }
        keep(option.positiveSince) { typePositiveSince = it }
        keep(option.music) { typeMusic = it }
        keep(option.interest) { typeInterest = it }
        keep(option.interestShort) { typeInterestShort = it }
        keep(option.personality) { typePersonality = it }
        keep(option.personalityShort) { typePersonalityShort = it }
        keep(option.biPrivacyGender) { typeBiPrivacyGender = it }
        keep(option.deleteAccountReason) { typeDeleteAccountReason = it }
        keep(option.distance) { typeDistance = it }
        keep(option.filterDistance) { typeFilterDistance = it }
        @Suppress("SENSELESS_COMPARISON")
        if (option.hashtags != null && option.hashtags.isNotEmpty()) typeHashTag = TypeEntityList(data = option.hashtags)
    }

    /** Fetches the option lists from the server and keeps them. */
    fun updateTypeConfig() {
        com.ralrofen.common.net.ApiService.api.getProfileOption().compose(com.ralrofen.common.net.helper.RxUtil.ioMain())
            .subscribe(com.ralrofen.common.net.subscriber.HttpResultSubscriber<com.ralrofen.common.data.entity.ProfileOptionEntity>(
                success = { updateTypeConfig(it) }))
    }

    /** Fetches the blog tags into the cache the blog editors read ("key_blog_tag_list"). */
    fun updateBlogTags() {
        com.ralrofen.common.net.ApiService.api.getBlogTagList().compose(com.ralrofen.common.net.helper.RxUtil.ioMain())
            .subscribe(com.ralrofen.common.net.subscriber.HttpResultSubscriber<List<Map<String, Any?>>>(success = {
                com.ralrofen.common.util.SharedPreferenceUtil.put("key_blog_tag_list", com.ralrofen.libs.utils.json.JsonUtil.toJson(it))
            }))
    }

    @JvmName("typeGenderList")
    fun getTypeGender(): TypeEntityList = typeGender

    @JvmName("typeHeightList")
    fun getTypeHeight(): TypeEntityList = typeHeight

    /** Gender key 1 is male. */
    fun isMale(gender: Int): Boolean = gender == 1

    /** Gender key 2 is female. */
    fun isFemale(gender: Int): Boolean = gender == 2

    /** A gender key the server's gender options name a couple (none of the default two). */
    fun isCouple(gender: Int): Boolean = typeGender.getValueByKey(gender).contains("couple", ignoreCase = true)
}
