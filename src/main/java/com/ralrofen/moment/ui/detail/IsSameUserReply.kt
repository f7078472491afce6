package com.ralrofen.moment.ui.detail

import com.ralrofen.common.data.entity.MomentReplyEntity
import com.ralrofen.common.event.UpdateUserStateEvent

class IsSameUserReply(private val it: UpdateUserStateEvent): (MomentReplyEntity) -> Boolean {
    override fun invoke(reply: MomentReplyEntity): Boolean {
        // Compares userId only, so all replies from that user match.
        return reply.userId == it.userId
    }
}
