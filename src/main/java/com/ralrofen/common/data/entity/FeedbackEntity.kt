package com.ralrofen.common.data.entity

/**
 * The answer to a sent feedback message: the id it was filed under.
 */
data class FeedbackEntity(
    var id: String = "",
)
