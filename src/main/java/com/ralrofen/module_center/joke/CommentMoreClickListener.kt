/*
 * On a click, builds and shows a MoreDialog of actions for one comment. Each action is a callable
 * object bound to the activity and the comment.
 */
package com.ralrofen.module_center.joke

import android.view.View

import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.dialog.MoreDialog

class CommentMoreClickListener(private val activity: FriendlyJokesDetailsActivity,
                               private val item: TimeLineCommentEntity) :
        Function1<View, Unit> {

    override fun invoke(it: View) {
        MoreDialog.Builder(activity).apply {
            // Own comments get only a delete entry and other comments get block and report, so
            // delete never appears alongside them. Every dialog ends with cancel.
            if (item.isSelf()) {
                addDeleteItem(action = DeleteCommentAction(activity, item))
            } else {
                addBlockItem(BlockCommentAction(activity, item))
                addReportItem(ReportCommentAction(activity, item))
            }
            cancelButton()
        }.build().show()
    }
}
