package com.ralrofen.blog.ui.blog

import android.content.Context
import com.ralrofen.blog.likeBlog
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.router.go

/** Likes the post, or takes the like back when the signed-in user already liked it. */
internal fun likeClick(item: BlogEntity) {
    likeBlog(item, item.isVoted != 1)
}

/** Opens the list of the author's posts. */
internal fun authorBlogAction(context: Context, item: BlogEntity) {
    go("/moment/userMoment", context, param = {
        withInt("key_profile_id", item.userId.toIntOrNull() ?: 0)
        withString("key_title_name", item.username)
        withBoolean("key_go_to_blog", true)
    })
}
