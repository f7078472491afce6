package com.ralrofen.moment.event

import com.ralrofen.common.data.entity.TimeLineEntity

/**
 * A moment changed: [action] 1001 like, 1002 comments, 1003 deleted, 1004 other update.
 * [deleteCommentIds] are comments removed from it.
 */
class MomentStateEvent(
    val timeLineEntity: TimeLineEntity,
    val action: Int,
    val deleteCommentIds: List<String> = emptyList(),
) {
    constructor(action: Int, timeLineEntity: TimeLineEntity) : this(timeLineEntity, action)
}
