/*
 * Holds one premium-members filter in memory. It loads the filter lazily from preferences as JSON
 * the first time it is read and writes it back whenever it is replaced. The getter caches whatever
 * it builds, so later reads skip the preference lookup, and the setter updates the cache and
 * storage together.
 */
package com.ralrofen.common.data

import com.ralrofen.common.R
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.PremiumMemberFilterEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.json.JsonUtil

/** The premium-members list's filter and its sorts, kept across starts. */
class PremiumMemberFilterManager private constructor() {

    companion object {
        private const val KEY_PREMIUM_MEMBER_FILTER = "KEY_PREMIUM_MEMBER_FILTER_ENTITY"

        val instance: PremiumMemberFilterManager by lazy { PremiumMemberFilterManager() }

        @JvmName("instanceOf")
        fun getInstance(): PremiumMemberFilterManager = instance
    }

    /** The sorts: key = label, value = the request's "sort"; the first is the default. */
    private val sortList: List<FilterSortTypeEntity> by lazy {
        // The labels are read from string resources on first use, not when the manager is
        // constructed.
        listOf(
            FilterSortTypeEntity(string(R.string.disc2_sort_recommended), "", isDefault = true),
            FilterSortTypeEntity(string(R.string.disc2_sort_last_active), "active"),
            FilterSortTypeEntity(string(R.string.disc2_sort_newest), "newest"),
        )
    }

    private var premiumMemberFilterEntity: PremiumMemberFilterEntity? = null

    fun getPremiumSortList(): List<FilterSortTypeEntity> = sortList

    fun getPremiumMemberFilterEntity(): PremiumMemberFilterEntity =
        premiumMemberFilterEntity ?: (runCatching {
            // If parsing throws or gives null, the filter falls back to the first sort
            // (Recommended). That fallback is cached too, so storage is not read again until the
            // setter replaces it.
            JsonUtil.fromJson(SharedPreferenceUtil[KEY_PREMIUM_MEMBER_FILTER, ""], PremiumMemberFilterEntity::class.java)
        }.getOrNull() ?: PremiumMemberFilterEntity(sortTypeEntity = sortList.first())).also { premiumMemberFilterEntity = it }

    fun setPremiumMemberFilterEntity(entity: PremiumMemberFilterEntity) {
        premiumMemberFilterEntity = entity
        // It is stored as JSON, so the getter's fromJson reads it back on a later start.
        SharedPreferenceUtil.put(KEY_PREMIUM_MEMBER_FILTER, JsonUtil.toJson(entity))
    }
}
