/*
 * Builds the overflow menu for one comment row when its more button is clicked. The current user's
 * own comments get a delete entry, while other users' comments get block and report entries. The
 * menu is then shown with a cancel button.
 */
package com.ralrofen.module_center.morestory

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.MoreInfoComment
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.manager.UserManager

internal class MoreClickListener(
    private val item: MoreInfoComment,
    private val view: ImageView,
    private val activity: DetailMoreInfoActivity,
    private val holder: BaseViewHolder
) : (View) -> Unit {

    override fun invoke(clickView: View) {
        // This assumes a logged-in user; user!! throws a NullPointerException if none is set.
        val isMyComment = item.userId == UserManager.getInstance().user!!.userId
        val context = view.context
        val builder = MoreDialog.Builder(context)
        if (isMyComment) {
            // The menu needs the holder here so the delete action can read the row position when
            // it runs.
            builder.addDeleteItem { DeleteCommentAction(activity, holder, item).invoke() }
        } else {
            builder.addBlockItem(BlockCommentAction(activity, item))
            builder.addReportItem(ReportCommentAction(activity, item))
        }
        builder.cancelButton().build().show()
    }
}
