package com.ralrofen.common.data

import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.util.SharedPreferenceUtil

/**
 * The sort/filter of the moment feed (the app center's filter menu on the moments page). A
 * choice's value is sent to the feed as one "name:value" query pair, except "myPost" (the user's
 * own moments) and "" (everything). The choice is kept across launches.
 */
class MomentFilterManager private constructor() {

    companion object {
        private const val KEY_MOMENT_SORT = "KEY_MOMENT_FILTER_SORT"

        val instance: MomentFilterManager by lazy { MomentFilterManager() }

        @JvmName("instanceOf")
        fun getInstance(): MomentFilterManager = instance
    }

    val momentSortList: List<FilterSortTypeEntity> = listOf(
        FilterSortTypeEntity("Latest", "", isDefault = true),
        FilterSortTypeEntity("Most Popular", "sort:popular"),
        FilterSortTypeEntity("Following", "following:1", isFilter = true),
        FilterSortTypeEntity("My Moments", "myPost", myPost = true, isFilter = true),
    )

    @JvmName("momentSortListOf")
    fun getMomentSortList(): List<FilterSortTypeEntity> = momentSortList

    var momentFilerEntity: MomentFilterEntity = MomentFilterEntity(stored())

    @JvmName("momentFilerEntityOf")
    fun getMomentFilerEntity(): MomentFilterEntity = momentFilerEntity

    /** Makes [entity] the moment filter and stores its choice. */
    @JvmName("updateMomentFilerEntity")
    fun setMomentFilerEntity(entity: MomentFilterEntity) {
        momentFilerEntity = entity
        SharedPreferenceUtil.put(KEY_MOMENT_SORT, entity.sortTypeEntity.key)
    }

    private fun stored(): FilterSortTypeEntity {
        val key = SharedPreferenceUtil.get(KEY_MOMENT_SORT, "")
        return momentSortList.firstOrNull { it.key == key } ?: momentSortList.first { it.isDefault }
    }
}

/** The moment feed's filter: the chosen sort. */
class MomentFilterEntity(sortTypeEntity: FilterSortTypeEntity) {
    var sortTypeEntity: FilterSortTypeEntity = sortTypeEntity

    @JvmName("sortTypeEntityOf")
    fun getSortTypeEntity(): FilterSortTypeEntity = sortTypeEntity

    @JvmName("updateSortTypeEntity")
    fun setSortTypeEntity(entity: FilterSortTypeEntity) {
        sortTypeEntity = entity
    }
}
