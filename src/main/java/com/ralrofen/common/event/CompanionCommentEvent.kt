package com.ralrofen.common.event

/** Comments of a fun event were added ([isAdd]) or removed: [count] of them. */
data class CompanionCommentEvent(val companionId: String, val isAdd: Boolean, val count: Int)
