package com.ralrofen.common.data.entity

/** One dating tip: its title, its (HTML) text and the category it was posted under. */
data class AdviceEntity(
    var id: String = "",
    var title: String = "",
    var content: String = "",
    var categoryId: String = "",
)
