package com.ralrofen.common.data.entity

/** Answer of saving a specific question (its id) or a comment on one (its answerId). */
data class SpecificQuestionResultEntity(
    var id: String = "",
    var answerId: String = "",
)
