/*
 * Predicate that is true for a reply whose commentId equals the id given at construction.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionCommentReplyEntity

internal class CommentIdMatcher(private val commentId: String) :
    (CompanionCommentReplyEntity) -> Boolean {
    override fun invoke(it: CompanionCommentReplyEntity): Boolean = it.commentId == commentId
}
