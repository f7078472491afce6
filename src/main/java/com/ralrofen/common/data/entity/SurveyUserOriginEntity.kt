package com.ralrofen.common.data.entity

/**
 * One question of the "where did you hear of us" survey: its [question] text, whether several
 * answers may be picked ([isMultiSelect] "1") and its [answers].
 */
data class SurveyUserOriginEntity(
    var questionId: String = "",
    var question: String = "",
    var isMultiSelect: String = "0",
    var answers: MutableList<SourceEntity> = mutableListOf(),
)
