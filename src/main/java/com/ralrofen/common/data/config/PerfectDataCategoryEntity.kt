package com.ralrofen.common.data.config

/** A group of first-date idea categories: its name and the categories in it ([children]). */
data class PerfectDataCategoryEntity(
    var id: Long = 0L,
    var category: String = "",
    var children: List<PerfectDataCategoryChildEntity> = emptyList(),
)

/** A first-date idea category, the one an idea is filed under ([id] as the API's categoryId). */
data class PerfectDataCategoryChildEntity(
    var id: Long = 0L,
    var category: String = "",
    /** How many ideas are filed under it (the first-date ideas list's categories). */
    var cnt: Int = 0,
)
