package com.ralrofen.common.data.entity

/** Answer of answering a fun question. */
data class AnswerQuestionResultEntity(
    var result: Boolean = false,
)
