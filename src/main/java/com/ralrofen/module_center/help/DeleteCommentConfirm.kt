/*
 * Confirm handler that deletes the activity's comment at the stored position.
 */
package com.ralrofen.module_center.help

class DeleteCommentConfirm(
    private val activity: DetailHelpCenterActivity,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        activity.deleteComment(position)
    }
}
