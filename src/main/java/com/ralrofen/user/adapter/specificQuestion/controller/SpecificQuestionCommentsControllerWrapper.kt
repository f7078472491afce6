package com.ralrofen.user.adapter.specificQuestion.controller

import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.data.entity.SpecificQuestionCommentEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.user.adapter.specificQuestion.SpecificQuestionsAdapter
import com.ralrofen.user.adapter.specificQuestion.SpecificQuestionCommentsAdapter

/** Adds, answers and removes comments in one question's comment list, as the server did. */
class SpecificQuestionCommentsControllerWrapper(private val adapter: SpecificQuestionCommentsAdapter) {

    private fun mine(comment: SpecificQuestionCommentBaseEntity, id: String, text: String) = comment.also {
        val me = UserManager.instance.user
        it.id = id
        it.text = text
        it.authorId = me?.userId.orEmpty()
        it.username = me?.username.orEmpty()
        it.avatar = me?.avatar.orEmpty()
    }

    /** My new top-level comment [id], at the end. */
    fun addComment(id: String, text: String) {
        val comment = mine(SpecificQuestionCommentEntity(), id, text).also { it.refId = id }
        adapter.data.add(SpecificQuestionsAdapter.SPECIFIC_COMMENT_PARENT to comment)
        adapter.notifyDataSetChanged()
    }

    /** My reply [id] to the comment [commentId]: it goes after the last row of that comment's thread. */
    fun replyComment(id: String, text: String, commentId: String) {
        val refId = adapter.data.firstOrNull { it.second.id == commentId }?.second?.refId ?: return
        val reply = mine(SpecificQuestionCommentBaseEntity(), id, text).also { it.refId = refId }
        val last = adapter.data.indexOfLast { it.second.refId == refId }
        adapter.data.add(last + 1, SpecificQuestionsAdapter.SPECIFIC_COMMENT_CHILD to reply)
        (adapter.data[adapter.data.indexOfFirst { it.second.id == refId }].second as? SpecificQuestionCommentEntity)?.comments?.add(reply)
        adapter.notifyDataSetChanged()
    }

    /** Removes the comment [id]; a top-level comment takes its replies with it. */
    fun removeComment(id: String) {
        adapter.data.removeAll { it.second.id == id || (it.first == SpecificQuestionsAdapter.SPECIFIC_COMMENT_CHILD && it.second.refId == id) }
        adapter.notifyDataSetChanged()
    }
}
