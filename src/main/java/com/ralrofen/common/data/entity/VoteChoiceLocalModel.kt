package com.ralrofen.common.data.entity

/** One row of the poll being written: a choice's text, or the "add a choice" row ([isAddItem]). */
data class VoteChoiceLocalModel(
    var isAddItem: Boolean = false,
    var voteContent: String = "",
)
