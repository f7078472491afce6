package com.ralrofen.module_center.help

import android.view.View
import com.ralrofen.common.data.entity.HelpCenterCommentsEntity

class CommentReplyClick(
    private val activity: DetailHelpCenterActivity,
    private val item: HelpCenterCommentsEntity
) : (View) -> Unit {
    override fun invoke(view: View) {
        // Opens the bottom input dialog with this comment passed in as the target.
        activity.showCommitBottomDialog(item)
    }
}
