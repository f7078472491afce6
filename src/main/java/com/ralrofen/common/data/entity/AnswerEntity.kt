package com.ralrofen.common.data.entity

import java.io.Serializable

/** One answer choice of a fun question. */
data class AnswerEntity(
    var answerId: String = "",
    var answer: String = "",
) : Serializable
