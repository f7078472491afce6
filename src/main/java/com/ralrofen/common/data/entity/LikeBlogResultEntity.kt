package com.ralrofen.common.data.entity

/** Answer of a blog like toggle: [isVoted] 1 = now liked; [voteCnt] the post's like count. */
data class LikeBlogResultEntity(
    var isVoted: Int = 0,
    var voteCnt: Int = 0,
)
