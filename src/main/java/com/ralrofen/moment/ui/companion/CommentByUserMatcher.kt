/*
 * Predicate matching a companion comment whose userId equals the userId carried by the given
 * UpdateUserStateEvent.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.event.UpdateUserStateEvent

class CommentByUserMatcher(private val it: UpdateUserStateEvent) :
    (CompanionCommentEntity) -> Boolean {
    override fun invoke(p1: CompanionCommentEntity): Boolean {
        return p1.userId == it.userId
    }

}
