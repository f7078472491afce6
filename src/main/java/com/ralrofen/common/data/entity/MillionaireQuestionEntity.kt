package com.ralrofen.common.data.entity

/** A question of the millionaire (or billionaire) test and its options. */
data class MillionaireQuestionEntity(
    var questionId: String = "",
    var question: String = "",
    var options: List<MillionaireOptionEntity> = emptyList(),
)

data class MillionaireOptionEntity(var optionId: String = "", var content: String = "")

/** A test's result: the chance in percent. */
data class MillionaireScoreEntity(var score: Double = 0.0)
