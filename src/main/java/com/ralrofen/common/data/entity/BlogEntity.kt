package com.ralrofen.common.data.entity

import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/**
 * One blog post as the blog list and detail show it. [titlePending]/[contentPending] are edits
 * awaiting review, shown instead of [title]/[content] when not empty. [created] in seconds.
 * [blogType] is local: 0 = a post, 1 = a contest entry the list inserts at the top.
 */
data class BlogEntity(
    var blogId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var avatarThumb: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    var location: LocationEntity = LocationEntity(),
    var title: String = "",
    var content: String = "",
    var titlePending: String = "",
    var contentPending: String = "",
    var youtubeUrl: String = "",
    var picsInfo: List<BlogPictureInfoEntity> = emptyList(),
    var hashtag: List<TagEntity> = emptyList(),
    var pollList: MutableList<BlogPollEntity> = mutableListOf(),
    /** 1 when the signed-in user liked the post. */
    var isVoted: Int = 0,
    var voteCnt: Int = 0,
    var voters: MutableList<BlogLikerEntity> = mutableListOf(),
    var commentsCnt: Int = 0,
    var comments: MutableList<BlogCommentEntity> = mutableListOf(),
    var viewsCnt: Int = 0,
    /** 1 when the signed-in user follows the author's blog. */
    var isFollowed: Int = 0,
    /** 1 when the post was last edited on the web site (it cannot be edited in the app). */
    var pcUpdate: Int = 0,
    var contest: BlogContestEntity = BlogContestEntity(),
    var created: Long = 0,
    var blogType: Int = 0,
    /** 1 when the author hides the profile; [hiddenGender] hides it from that gender only. */
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
) : Serializable {

    /** 1 when the signed-in user blocked the author, or the author blocked the signed-in user. */
    var blocked: Int = 0
    var blockedMe: Int = 0

    fun needHidden(): Boolean = userId != UserManager.getInstance().user?.userId &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}
