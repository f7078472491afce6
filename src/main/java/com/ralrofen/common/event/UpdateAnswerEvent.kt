package com.ralrofen.common.event

import com.ralrofen.common.data.entity.QuestionEntity

/** I changed my answer to the fun question [questionEntity]. */
data class UpdateAnswerEvent(val questionEntity: QuestionEntity)
