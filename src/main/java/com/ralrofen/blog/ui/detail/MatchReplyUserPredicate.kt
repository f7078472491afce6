package com.ralrofen.blog.ui.detail

import com.ralrofen.common.data.entity.BlogReplyEntity
import com.ralrofen.common.event.UpdateUserStateEvent

class MatchReplyUserPredicate(
    private val event: UpdateUserStateEvent
) : (BlogReplyEntity) -> Boolean {
    /**
     * Matches replies whose author id equals the event's user id.
     */
    override fun invoke(p1: BlogReplyEntity): Boolean {
        return p1.userId == event.userId
    }
}
