package com.ralrofen.common.event

import com.ralrofen.common.data.entity.QuestionEntity

/** My specific question [question] was added or changed. */
data class UpdateSpecificQuestionEvent(val question: QuestionEntity? = null)
