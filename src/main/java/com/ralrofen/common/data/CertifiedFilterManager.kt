/*
 * One lazily created instance holds the verified list's filter. The stored JSON is read once, when
 * the instance is created, and every assignment writes it back.
 */
package com.ralrofen.common.data

import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CertifiedFilterEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.json.JsonUtil

/** The verified-members list's filter and its sorts, kept across starts. */
class CertifiedFilterManager private constructor() {

    companion object {
        private const val KEY_CERTIFIED_FILTER = "KEY_CERTIFIED_FILTER_ENTITY"

        val instance: CertifiedFilterManager by lazy { CertifiedFilterManager() }

        @JvmName("instanceOf")
        fun getInstance(): CertifiedFilterManager = instance
    }

    /** The sorts: key = label, value = the request's "sort"; the first is the default. */
    val certifiedSortList: List<FilterSortTypeEntity> by lazy {
        // The labels are resolved from string resources the first time the list is read.
        listOf(
            FilterSortTypeEntity(string(R.string.disc2_sort_recommended), "", isDefault = true),
            FilterSortTypeEntity(string(R.string.disc2_sort_last_active), "active"),
            FilterSortTypeEntity(string(R.string.disc2_sort_newest), "newest"),
        )
    }

    /**
     * Missing, empty or unreadable stored JSON, where parsing throws or returns null, falls back
     * to a new entity using the first sort.
     */
    var certifiedFilterEntity: CertifiedFilterEntity =
        runCatching { JsonUtil.fromJson(SharedPreferenceUtil[KEY_CERTIFIED_FILTER, ""], CertifiedFilterEntity::class.java) }
            .getOrNull() ?: CertifiedFilterEntity(sortTypeEntity = certifiedSortList.first())
        set(value) {
            field = value
            // Only reassignment is persisted. Changing a field of the current entity without
            // assigning it again is not stored.
            SharedPreferenceUtil.put(KEY_CERTIFIED_FILTER, JsonUtil.toJson(value))
        }
}
