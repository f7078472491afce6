package com.ralrofen.blog.ui.detail

import com.ralrofen.common.data.entity.BlogCommentEntity
import com.ralrofen.common.event.UpdateUserStateEvent

class MatchCommentUserPredicate(
    private val event: UpdateUserStateEvent
) : (BlogCommentEntity) -> Boolean {
    /**
     * Matches comments whose author id equals the event's user id.
     */
    override fun invoke(p1: BlogCommentEntity): Boolean {
        return p1.userId == event.userId
    }
}
