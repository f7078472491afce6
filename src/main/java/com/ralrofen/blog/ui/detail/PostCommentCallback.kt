/*
 * Runs once a new comment or reply has been posted; the string it receives becomes the new
 * entity's commentId. It inserts the entity at the front of the activity's in-memory blogEntity,
 * bumps the counts, refreshes the list and broadcasts a BlogStateEvent. It then clears the reply
 * target and input on the activity.
 */
package com.ralrofen.blog.ui.detail

import com.ralrofen.blog.event.BlogStateEvent
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BlogCommentEntity
import com.ralrofen.common.data.entity.BlogReplyEntity
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper

internal class PostCommentCallback(
    private val reallyReply: Boolean, private val blogReplyEntity: BlogReplyEntity, private val activity: BlogDetailActivity,
    private val blogCommentEntity: BlogCommentEntity
) : (String) -> Unit {
    override fun invoke(p1:String) {
        if (reallyReply) {
            // If no comment matches firstLevelCommentId, the reply is not attached anywhere, but
            // commentsCnt below is still incremented.
            blogReplyEntity.commentId = p1
            activity.blogEntity.comments.firstOrNull { comment -> comment.commentId == activity.firstLevelCommentId }
                ?.apply {
                    replies.add(0, blogReplyEntity)
                    replyCnt += 1
                }
        } else {
            blogCommentEntity.commentId = p1
            activity.blogEntity.comments.add(0, blogCommentEntity)
        }
        activity.blogEntity.apply {
            this.commentsCnt += 1
            this.commentsCnt
        }
        // notifyDataSetChanged redraws the whole list because both a top insert and a change to
        // one comment's replies can happen here.
        activity.setCommentCount()
        activity.commentsAdapter.notifyDataSetChanged()
        activity.etComment.text.clear()
        EventBusHelper.post(BlogStateEvent(activity.blogEntity, 1002))
        // These resets must come after the lookup above, which reads firstLevelCommentId.
        activity.parentCommentId = ""
        activity.firstLevelCommentId = ""
        activity.etComment.hint = string(com.ralrofen.common.R.string.add_a_comment_cap)
        activity.parentCommentUserName = ""
        AnalysisHelper.logEvent("Blogs_Comment_Click")
    }
}
