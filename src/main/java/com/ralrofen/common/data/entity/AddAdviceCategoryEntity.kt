package com.ralrofen.common.data.entity

/** The dating-tip categories and the number of tips in each sub-category. */
data class AddAdviceCategoryEntity(
    var list: ArrayList<AdviceCategoryEntity> = arrayListOf(),
    var categoryCnt: MutableList<AdviceCategoryCountEntity> = mutableListOf(),
)

/** The number of tips ([cnt]) in the sub-category [categoryId]. */
data class AdviceCategoryCountEntity(
    var categoryId: String = "",
    var cnt: Int = 0,
)
