package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.event.UpdateUserStateEvent

/**
 * @desc 相同的用户id评论
 */
class SameUserCommentPredicate(private val event: UpdateUserStateEvent) :
    (TimeLineCommentEntity) -> Boolean {
    override fun invoke(it: TimeLineCommentEntity): Boolean {
        // Matches every comment by the user whose state changed, not just one comment.
        return it.userId == event.userId
    }
}
