package com.ralrofen.common.data.entity

import java.io.Serializable

/** The user's fun-question state: the question text shown and the count of answered ones. */
data class UserQuestionEntity(
    var question: String = "",
    var answeredCount: Int = 0,
) : Serializable
