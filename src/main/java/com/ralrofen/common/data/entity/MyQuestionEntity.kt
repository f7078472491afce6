package com.ralrofen.common.data.entity

import java.io.Serializable

/** The questions a user asks others on the profile: the newest one and how many there are. */
data class MyQuestionEntity(
    var question: String = "",
    var questionCount: Int = 0,
) : Serializable
