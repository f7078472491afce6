package com.ralrofen.common.data.config

import com.ralrofen.common.data.entity.FilterSortTypeEntity

/**
 * These options as the choices of a filter popup: the shown name as key, the option key as the
 * value sent, gold-only options marked.
 */
fun List<TypeEntity>.toFilterSortTypeEntityList(): List<FilterSortTypeEntity> = map {
    FilterSortTypeEntity(key = it.value, value = it.key.toString(), needGold = it.needGold)
}
