package com.ralrofen.common.manager

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.util.SharedPreferenceUtil

/**
 * Spark (swipe card) state shared by the card page, its adapter and the payment banners: the
 * users who liked me (shown blurred on the "likes me" card), the last user passed on (what
 * rewind brings back) and the search filters the cards are fetched with.
 */
class CardDataManger private constructor() {

    companion object {
        val instance: CardDataManger by lazy { CardDataManger() }

        @JvmName("instanceOf")
        fun getInstance(): CardDataManger = instance

        private const val KEY_SHOWED_LIKES_ME = "key_spark_showed_likes_me(user_id)"
        private const val PAGE_SIZE = 30
    }

    /** Users who liked me and whom I have not answered yet. */
    val likedMeList: MutableList<ListUserEntity> = mutableListOf()

    /** The user of my last pass since my last like (null after a like): the rewind target. */
    var lastDisLikeUser: ListUserEntity? = null

    /** Whether the "likes me" card has reached the top of the stack today. */
    fun showedLikesMe(): Boolean = showedToday(KEY_SHOWED_LIKES_ME)

    fun showedLikesMe(showed: Boolean) {
        if (showed) showedToday(KEY_SHOWED_LIKES_ME, true) else SharedPreferenceUtil.put(KEY_SHOWED_LIKES_ME, 0L)
    }

    /** Cards near me: my match filter with the distance chosen in spark ("key_distance_spark_empty"). */
    val searchMap: Map<String, Any>
        get() = baseSearchMap() + ("distance" to SharedPreferenceUtil["key_distance_spark_empty", 8L])

    /** Cards from anywhere: my match filter without a distance limit. */
    val anywhereSearchMap: Map<String, Any>
        get() = baseSearchMap() + ("distance" to 0L)

    private fun baseSearchMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>("page" to 1, "pageSize" to PAGE_SIZE)
        UserManager.getInstance().user?.let { user ->
            if (user.matchGender > 0) map["matchGender"] = user.matchGender
            if (user.matchAge.min > 0) map["matchAgeMin"] = user.matchAge.min
            if (user.matchAge.max > 0) map["matchAgeMax"] = user.matchAge.max
        }
        return map
    }
}
