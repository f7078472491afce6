package com.ralrofen.common.data.entity

/** One help-center question and its answer (app/faq). */
data class FaqEntity(
    var question: String = "",
    var answer: String = "",
)
