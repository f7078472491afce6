package com.ralrofen.common.data.entity

/** A stored product-improvement suggestion. */
data class ProductFeedbackEntity(var id: String = "", var content: String = "", var created: Long = 0L)
