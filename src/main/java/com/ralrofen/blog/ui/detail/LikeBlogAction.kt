package com.ralrofen.blog.ui.detail

import com.ralrofen.blog.likeBlog

class LikeBlogAction(
    private val activity: BlogDetailActivity,
) : () -> Unit {
    override fun invoke() {
        val entity = activity.blogEntity
        // Toggles: likes unless isVoted() is exactly 1, which unlikes.
        val like = entity.isVoted != 1
        likeBlog(activity.blogEntity, like)
    }
}
