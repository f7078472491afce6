package com.ralrofen.contact.sort

import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * The sort orders of the contact tab's lists and the one chosen for each: [contactLikeEntity] for
 * the liked-me page, [contactViewEntity] for the other pages. A choice is kept across launches.
 * The entries' values are the lists' "sort" request parameter.
 */
class ContactSortManager private constructor() {

    companion object {
        val instance: ContactSortManager by lazy { ContactSortManager() }

        @JvmName("instanceOf")
        fun getInstance(): ContactSortManager = instance

        private const val KEY_LIKE_SORT = "KEY_CONTACT_LIKE_SORT"
        private const val KEY_VIEW_SORT = "KEY_CONTACT_VIEW_SORT"
    }

    private fun entry(key: String, value: String, needGold: Boolean) = FilterSortTypeEntity().apply {
        this.key = key
        this.value = value
        this.needGold = needGold
    }

    /** Newest first is free; the other orders are for premium members. */
    private val likeSortList: List<FilterSortTypeEntity> = listOf(
        entry("Newest", "time", false),
        entry("Nearest", "distance", true),
        entry("Recently online", "online", true),
    )

    private val viewSortList: List<FilterSortTypeEntity> = listOf(
        entry("Newest", "time", false),
        entry("Most views", "count", true),
        entry("Nearest", "distance", true),
    )

    fun getContactSortList(isLike: Boolean): List<FilterSortTypeEntity> = if (isLike) likeSortList else viewSortList

    private fun load(key: String, list: List<FilterSortTypeEntity>): FilterSortTypeEntity {
        val saved = SharedPreferenceUtil.get(key, "")
        if (saved.isBlank()) return list[0]
        val value = runCatching { JsonUtil.fromJson(saved, FilterSortTypeEntity::class.java).value }.getOrNull()
        return list.firstOrNull { it.value == value } ?: list[0]
    }

    var contactLikeEntity: FilterSortTypeEntity = load(KEY_LIKE_SORT, likeSortList)
        set(value) {
            field = value
            SharedPreferenceUtil.put(KEY_LIKE_SORT, JsonUtil.toJson(value))
        }

    var contactViewEntity: FilterSortTypeEntity = load(KEY_VIEW_SORT, viewSortList)
        set(value) {
            field = value
            SharedPreferenceUtil.put(KEY_VIEW_SORT, JsonUtil.toJson(value))
        }
}
