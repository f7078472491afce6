package com.ralrofen.module_center.recommend

import com.ralrofen.common.data.BasePolymericFilter

/** Sorts of the recommend-to-community list (newest, most popular, saved, mine); no gender filter. */
class RecommendCommunityFilter : BasePolymericFilter() {
    override fun hasGender(): Boolean = false
    override fun typeJson(): String = "type_sort_recommend_community.json"
    override fun cacheKey(): String = "KEY_CACHE_RECOMMEND_COMMUNITY_ENTITY"
}
