package com.ralrofen.common.event

/** The signed-in user voted for option [optionId] of the poll of blog [blogId]. */
data class BlogPollEvent(val blogId: String, val optionId: Int)
