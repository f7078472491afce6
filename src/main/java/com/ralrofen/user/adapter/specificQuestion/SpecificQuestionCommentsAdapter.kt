package com.ralrofen.user.adapter.specificQuestion

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.manager.UserManager

/**
 * The comment rows of the question at [questionPosition]: top-level comments (type 0) each
 * followed by its replies (type 1). Tapping a row answers it, or deletes it when it is mine.
 */
class SpecificQuestionCommentsAdapter(
    questionPosition: Int,
    replyOrDelClick: ((parents: Int, isOwner: Boolean, item: SpecificQuestionCommentBaseEntity) -> Unit)?,
    viewProfile: ((item: SpecificQuestionCommentBaseEntity) -> Unit)?,
    reportClick: ((String) -> Unit)?,
    blockClick: ((Boolean, String) -> Unit)?,
) : BaseProviderMultiAdapter<Pair<Int, SpecificQuestionCommentBaseEntity>>() {

    init {
        addItemProvider(SpecificQuestionCommentParentProvider(questionPosition, replyOrDelClick, viewProfile, reportClick, blockClick))
        addItemProvider(SpecificQuestionCommentChildProvider(questionPosition, replyOrDelClick, viewProfile))
        setOnItemClickListener { _, _, position ->
            val comment = data[position].second
            if (!comment.isBlocked) replyOrDelClick?.invoke(questionPosition, comment.authorId == UserManager.instance.user?.userId, comment)
        }
    }

    override fun getItemType(data: List<Pair<Int, SpecificQuestionCommentBaseEntity>>, position: Int) = data[position].first

    /** Shows [list] itself (not a copy), so changes made through this adapter reach the question's list. */
    fun setOriginalData(list: ArrayList<Pair<Int, SpecificQuestionCommentBaseEntity>>) = setNewInstance(list)
}
