package com.ralrofen.common.event

import com.ralrofen.common.data.entity.TreatmentStoryComment
import com.ralrofen.common.data.entity.Voter

/**
 * A change to a treatment or inspirational story for the open lists: a comment added
 * ([storyComment]) or deleted ([commentId]), a like ([voter]), or a story posted (the list reloads:
 * [isRefresh]). Other names callers give: isReplied / comment, isDeleted, isLiked, isAdd / isInfoAdd.
 */
class TreatmentStoryEvent(
    val storyId: String = "",
    isAddComment: Boolean = false,
    isDeleteComment: Boolean = false,
    isVote: Boolean = false,
    val voter: Voter? = null,
    isAdd: Boolean = false,
    val commentId: String = "",
    storyComment: TreatmentStoryComment? = null,
    isInfoAdd: Boolean = false, isReplied: Boolean = false, comment: TreatmentStoryComment? = null,
    isDeleted: Boolean = false, isLiked: Boolean = false,
) {
    val isAddComment = isAddComment || isReplied
    val isDeleteComment = isDeleteComment || isDeleted
    val isVote = isVote || isLiked
    val isRefresh = isAdd || isInfoAdd
    val storyComment = storyComment ?: comment
    val deleteCommentId get() = commentId
}
