package com.ralrofen.common.event

import com.ralrofen.common.data.entity.QuestionEntity

/** A fun question was answered: [needNext] asks for the next one, [questionEntity] is the answered one. */
class NeedNextAnswerQuestionEvent(val needNext: Boolean, val questionEntity: QuestionEntity? = null)
