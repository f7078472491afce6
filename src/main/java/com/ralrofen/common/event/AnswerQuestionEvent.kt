package com.ralrofen.common.event

import com.ralrofen.common.data.entity.QuestionEntity

/** I answered the fun question [questionEntity]. */
data class AnswerQuestionEvent(val questionEntity: QuestionEntity)
