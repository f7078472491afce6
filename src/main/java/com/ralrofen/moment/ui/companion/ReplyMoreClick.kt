/*
 * Handles the more click on a reply. The user's own reply is deleted at once, while anyone else's
 * reply opens a dialog with block and report entries.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.common.data.entity.CompanionCommentReplyEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.moment.ui.companion.CompanionCommentActivity.ReplyAdapter

internal class ReplyMoreClick(
    private val item: CompanionCommentReplyEntity,
    private val activity: CompanionCommentActivity,
    private val adapter: ReplyAdapter,
) : (View) -> Unit {
    override fun invoke(it: View) {
        if (item.isSelf) {
            // Deletes the reply without showing any menu. It passes the reply's parentId as the
            // second argument, unlike top-level deletion, which passes null.
            activity.deleteComment(item.commentId, item.parentId)
        } else {
            MoreDialog.Builder(adapter.context)
                .apply {
                    addBlockItem(action = ReplyBlockAction(activity, item))
                    addReportItem(action = ReplyReportAction(activity, item))
                    // The cancel button uses the same hind_medium font as the top-level comment
                    // menu.
                    cancelButton(typeface = ResourcesCompat.getFont(activity, com.ralrofen.libs.R.font.hind_medium))
                }.build().show()
        }
    }
}
