package com.ralrofen.common.data.config

/**
 * The option lists of the profile fields, shared by the whole app.
 */
class TypeConfig private constructor() {

    companion object {
        val instance: TypeConfig by lazy { TypeConfig() }

        @JvmName("instanceOf")
        fun getInstance(): TypeConfig = instance
    }

    var typeGender = TypeEntityList()
    /** Living-with (STD) options, keyed by bit. */
    var typeDisability = TypeEntityList(isBinary = true)
    /** The same options, short names. */
    var typeDisabilityAbbr = TypeEntityList(isBinary = true)
    /** The premium winks offered (empty: the app's own list). */
    var premiumWink: MutableList<com.ralrofen.common.helper.PremiumWinkIconEntity> = mutableListOf()
    var typePets = TypeEntityList()
    /** The reasons offered when reporting a chat image or sticker. */
    var typeMsgImageReport = TypeEntityList()
    /** The served topic room covers (empty until the options are fetched). */
    var topicBackground: List<com.ralrofen.common.data.entity.TopicCoverEntity> = emptyList()

    /** Keeps the option lists the server answered. */
    fun updateTypeConfig(option: com.ralrofen.common.data.entity.ProfileOptionEntity) {
        topicBackground = option.topicBackground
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

    /** Gender key 1 is male. */
    fun isMale(gender: Int): Boolean = gender == 1

    /** Gender key 2 is female. */
    fun isFemale(gender: Int): Boolean = gender == 2
}
