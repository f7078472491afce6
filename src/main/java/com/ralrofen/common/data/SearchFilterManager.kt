/*
 * Keeps the discover search filter as a singleton property. The property is read from preferences
 * as JSON once, when the manager is first created, and falls back to a default SearchFilterEntity
 * if that read throws or gives null.
 */
package com.ralrofen.common.data

import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.json.JsonUtil

/** The user's discover search filter, kept across starts. */
class SearchFilterManager private constructor() {

    companion object {
        private const val KEY_SEARCH_FILTER = "KEY_SEARCH_FILTER_ENTITY"

        val instance: SearchFilterManager by lazy { SearchFilterManager() }

        @JvmName("instanceOf")
        fun getInstance(): SearchFilterManager = instance
    }

    var searchFilterEntity: SearchFilterEntity =
        runCatching { JsonUtil.fromJson(SharedPreferenceUtil[KEY_SEARCH_FILTER, ""], SearchFilterEntity::class.java) }
            .getOrNull() ?: SearchFilterEntity()
        @JvmName("searchFilterEntityValue") get
        set(value) {
            // Only assigning the property stores it. Changing fields of the held entity is not
            // stored until the entity is assigned again.
            field = value
            SharedPreferenceUtil.put(KEY_SEARCH_FILTER, JsonUtil.toJson(value))
        }

    fun getSearchFilterEntity(): SearchFilterEntity = searchFilterEntity

    /** The default sort of the search (recommended order: no "sort" sent). */
    val normalSortEntity: com.ralrofen.common.data.entity.FilterSortTypeEntity
        get() = com.ralrofen.common.data.entity.FilterSortTypeEntity(
            com.ralrofen.libs.extend.string(com.ralrofen.common.R.string.disc2_sort_recommended), "", isDefault = true
        )
}
