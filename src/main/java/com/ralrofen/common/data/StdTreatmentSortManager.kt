package com.ralrofen.common.data

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity

/**
 * The sort ([stdFrequencySortList]) and the condition filter ([stdDisabilitySortSortList]: "All",
 * then each living-with option, its key as value) of the STD treatment stories, and the choices
 * made (empty key: none yet).
 */
open class StdTreatmentSortManager {
    var sortEntity = FilterSortTypeEntity()
    var sortDisabilityEntity = FilterSortTypeEntity()

    val stdFrequencySortList = listOf(FilterSortTypeEntity("NEWEST", "newest"), FilterSortTypeEntity("MOST POPULAR", "popular"))

    val stdDisabilitySortSortList: List<FilterSortTypeEntity>
        get() = listOf(FilterSortTypeEntity("All", "")) +
                TypeConfig.getInstance().typeDisability.data.map { FilterSortTypeEntity(it.value, it.key.toString()) }

    /** The name of the condition whose key is [value] ("" when none). */
    fun getDisplayName(value: String): String =
        if (value.isEmpty()) "" else stdDisabilitySortSortList.drop(1).firstOrNull { it.value == value }?.key ?: ""

    companion object {
        val instance = StdTreatmentSortManager()

        @JvmName("instanceOf")
        fun getInstance() = instance
    }
}

/** The same sort and filter for the inspirational stories, chosen apart from the treatment stories'. */
class InspirationalSortManager : StdTreatmentSortManager() {
    companion object {
        val instance = InspirationalSortManager()

        @JvmName("instanceOf")
        fun getInstance() = instance
    }
}
