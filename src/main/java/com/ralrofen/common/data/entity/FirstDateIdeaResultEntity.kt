package com.ralrofen.common.data.entity

/** Answer of saving my first-date idea: its id. */
data class FirstDateIdeaResultEntity(
    var id: String = "",
)
