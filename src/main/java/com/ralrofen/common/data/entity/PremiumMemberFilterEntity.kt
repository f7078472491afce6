package com.ralrofen.common.data.entity

/** The premium-members list's filter: the gender looked for (TypeConfig.typeMatchGender keys added together; 0 = any) and the sort. */
data class PremiumMemberFilterEntity(
    var gender: Long = 0L,
    var sortTypeEntity: FilterSortTypeEntity = FilterSortTypeEntity(),
)
