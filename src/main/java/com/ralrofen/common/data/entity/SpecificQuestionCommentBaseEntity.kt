package com.ralrofen.common.data.entity

/**
 * One comment on a specific question (or a reply to one): who wrote it, its text; [refId] is the
 * id of the top-level comment of its thread.
 */
open class SpecificQuestionCommentBaseEntity(
    var id: String = "",
    var authorId: String = "",
    var username: String = "",
    var avatar: String = "",
    var text: String = "",
    /** The author is blocked by me. */
    var isBlocked: Boolean = false,
    /** 1: the author hides the profile from others. */
    var hidden: Int = 0,
    var refId: String = "",
) {
    fun needHidden() = hidden == 1
}

/** A top-level comment with its replies. */
class SpecificQuestionCommentEntity(
    var comments: MutableList<SpecificQuestionCommentBaseEntity> = mutableListOf(),
) : SpecificQuestionCommentBaseEntity()
