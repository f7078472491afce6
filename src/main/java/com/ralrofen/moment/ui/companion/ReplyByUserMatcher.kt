/*
 * Predicate matching a comment reply whose userId equals the userId in the given
 * UpdateUserStateEvent; it is the reply-level counterpart of CommentByUserMatcher.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionCommentReplyEntity
import com.ralrofen.common.event.UpdateUserStateEvent

class ReplyByUserMatcher(private val it: UpdateUserStateEvent) :
    (CompanionCommentReplyEntity) -> Boolean {
    override fun invoke(p1: CompanionCommentReplyEntity): Boolean {
        return p1.userId == it.userId
    }

}
