package com.ralrofen.common.data.entity

/**
 * One answer of a survey question ([questionId]): its text ([answerChoice]), the question it leads
 * to ([toQuestionId], none for the last) and its question's multi-select flag ([isMultiSelect] "1").
 */
data class SourceEntity(
    var answerId: String = "",
    var questionId: String = "",
    var answerChoice: String = "",
    var toQuestionId: String? = null,
    var isMultiSelect: String = "0",
)
