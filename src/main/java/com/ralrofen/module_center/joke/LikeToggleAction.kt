/*
 * A callback that toggles the like on one timeline item, sending the reverse of its current state.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.moment.likeMoment

/**
 * @desc 点赞/喜欢事件
 */
class LikeToggleAction(private val item: TimeLineEntity) : () -> Unit {
    override fun invoke() {
        // A liked value of 1 means unlike, and any other value means like.
        val like = item.liked != 1
        likeMoment(item, like)
    }
}
