package com.ralrofen.common.data.entity

/** The score of my bisexual-tendency test. */
data class QuestionResultEntity(var score: Double = 0.0)
