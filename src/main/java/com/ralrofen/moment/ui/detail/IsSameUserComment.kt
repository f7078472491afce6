package com.ralrofen.moment.ui.detail

import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.event.UpdateUserStateEvent

class IsSameUserComment(private val it: UpdateUserStateEvent): (TimeLineCommentEntity) -> Boolean {
    override fun invoke(comment: TimeLineCommentEntity): Boolean {
        // Matches by userId only, so every comment by the event's user qualifies.
        return comment.userId == it.userId
    }
}
