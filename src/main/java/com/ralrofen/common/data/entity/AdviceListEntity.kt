package com.ralrofen.common.data.entity

/** A page of dating tips; [count] is the number of tips in the whole list. */
data class AdviceListEntity(
    var results: MutableList<AdviceEntity> = mutableListOf(),
    var count: Int = 0,
)
