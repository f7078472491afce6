/*
 * Likes or unlikes a blog optimistically. The local BlogEntity is changed and events are posted
 * before the request is sent, and a failure applies the opposite change. addLiker and cancelLike
 * share the blog's isVoted flag, counters and voter list. Each returns early when the flag already
 * matches, so repeated or rollback calls never double-count.
 */
package com.ralrofen.blog

import com.ralrofen.blog.event.BlogStateEvent
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.BlogLikerEntity
import com.ralrofen.common.data.entity.LikeBlogResultEntity
import com.ralrofen.common.event.LikeTimeLineBlogEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper

/**
 * 点赞blog
 * @param blogEntity BlogEntity
 * @param isLike Boolean
 */
fun likeBlog(blogEntity: BlogEntity, isLike: Boolean) {
    // With no current user, these fields become the text "null", because toString is called on a
    // nullable value.
    val blogLikerEntity: BlogLikerEntity = BlogLikerEntity().apply {
        this.blogId = blogEntity.blogId
        this.userId = UserManager.getInstance().user?.userId.toString()
        this.username = UserManager.getInstance().user?.username.toString()
        this.avatar = UserManager.getInstance().user?.avatar.toString()
    }
    // The local change comes first, so listeners see the new state before the server answers.
    if (isLike) {
        addLiker(blogLikerEntity, blogEntity)
    } else {
        cancelLike(blogLikerEntity, blogEntity)
    }
    // The same endpoint serves both like and unlike, and only the blog id is sent.
    ApiService.api.likeBlog(blogEntity.blogId).compose(RxUtil.ioMain())
        .subscribe(HttpResultSubscriber<LikeBlogResultEntity>(success = {
            if (isLike) {
                AnalysisHelper.logEvent("Blogs_Like_Click")
            }
        }, failed = { it: ApiException ->
            ToastUtils.textToast(it.message)
            // Roll back the optimistic change
            if (isLike) {
                // The rollback reuses the same liker, so cancelLike can find it in voters by
                // userId.
                cancelLike(blogLikerEntity, blogEntity)
            } else {
                addLiker(blogLikerEntity, blogEntity)
            }
        }, complete = {}))
}

private fun addLiker(blogLikerEntity: BlogLikerEntity, blogEntity: BlogEntity) {
    if (blogEntity.isVoted == 1) {
        return
    }
    // The flag is set before the events are posted, so listeners read the updated state.
    blogEntity.isVoted = 1
    blogEntity.voteCnt++
    blogEntity.contest.voteUp++
    blogEntity.voters.add(0, blogLikerEntity)
    // Both helpers post the same pair of events, and only the boolean differs.
    EventBusHelper.post(BlogStateEvent(blogEntity, 1001))
    EventBusHelper.post(LikeTimeLineBlogEvent(blogEntity.blogId, true))
}

private fun cancelLike(blogLikerEntity: BlogLikerEntity, blogEntity: BlogEntity) {
    if (blogEntity.isVoted == 0) {
        return
    }
    blogEntity.isVoted = 0
    // Both counters drop only while voteCnt is positive, so voteCnt never goes below 0 here.
    if (blogEntity.voteCnt > 0) {
        blogEntity.voteCnt--
        blogEntity.contest.voteUp--
    }
    // Only the first voter with a matching userId is removed; any later duplicates stay in the
    // list.
    blogEntity.voters.firstOrNull { it.userId == blogLikerEntity.userId }?.let {
        blogEntity.voters.remove(it)
    }
    EventBusHelper.post(BlogStateEvent(blogEntity, 1001))
    EventBusHelper.post(LikeTimeLineBlogEvent(blogEntity.blogId, false))
}
