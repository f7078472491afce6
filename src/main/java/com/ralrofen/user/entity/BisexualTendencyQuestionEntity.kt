package com.ralrofen.user.entity

/** One question of the bisexual-tendency test with its answers (answerId -> text). */
data class BisexualTendencyQuestionEntity(
    var questionId: String = "",
    var question: String = "",
    var answers: List<BisexualTendencyAnswerEntity> = emptyList(),
)

data class BisexualTendencyAnswerEntity(var answerId: String = "", var answer: String = "")
