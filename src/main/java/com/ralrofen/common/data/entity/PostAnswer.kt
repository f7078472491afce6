package com.ralrofen.common.data.entity

/** One picked survey answer as sent to the server ([content]: the typed text of an "other" answer). */
data class PostAnswer(
    var answerId: String = "",
    var questionId: String = "",
    var content: String = "",
)
