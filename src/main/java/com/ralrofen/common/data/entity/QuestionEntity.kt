package com.ralrofen.common.data.entity

import java.io.Serializable

/** A fun question with its answer choices; [answerId] is the chosen one ("" = not answered). */
data class QuestionEntity(
    var question: String = "",
    var questionId: String = "",
    var type: Int = 0,
    /** How many fun questions the user answered. */
    var answeredCount: Int = 0,
    var answerId: String = "",
    var answers: List<AnswerEntity> = emptyList(),
    /** A specific question's comment being typed (kept while its row is recycled). */
    var questionComments: String = "",
) : Serializable
