package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A fun question a profile's owner answered: the owner's answer ([profAnswerId]) and, when the
 * viewer answered it too, the viewer's ([userAnswerId]).
 */
data class ProfileQuestionEntity(
    var answeredCount: Int = 0,
    var question: String = "",
    var questionId: String = "",
    var profAnswerId: String? = null,
    var userAnswerId: String? = null,
    var answerId: String? = null,
    var answers: List<AnswerEntity> = emptyList(),
) : Serializable
