/*
 * Turns a comment's delete menu entry into an action that asks the activity to delete that comment
 * at its current row.
 */
package com.ralrofen.module_center.morestory

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.MoreInfoComment

internal class DeleteCommentAction(
    private val activity: DetailMoreInfoActivity,
    private val holder: BaseViewHolder,
    private val item: MoreInfoComment
) : () -> Unit {

    override fun invoke() {
        // This is read at click time, so earlier insertions or removals are reflected. It is
        // RecyclerView.NO_POSITION (-1) if the row is no longer bound.
        val position = holder.bindingAdapterPosition
        val commentId = item.commentId
        activity.deleteComment(position, commentId)
    }
}
