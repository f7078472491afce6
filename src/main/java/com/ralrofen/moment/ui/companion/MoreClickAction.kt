/*
 * Opens the more-options dialog for a top-level comment. The menu items depend on whether the
 * current user wrote the comment, and each item is wired to an action object that holds this
 * comment and the activity.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.moment.ui.companion.CompanionCommentActivity.CompanionCommentAdapter

internal class MoreClickAction(
    private val adapter: CompanionCommentAdapter,
    private val item: CompanionCommentEntity,
    private val activity: CompanionCommentActivity,
) : (View) -> Unit {
    override fun invoke(v: View) {
        MoreDialog.Builder(adapter.context)
            .apply {
                // The user's own comment gets only a delete entry. Anyone else's comment gets
                // reply, block and report entries, in that order.
                if (item.isSelf) {
                    addDeleteItem(action = DeleteCommentAction(activity, item))
                } else {
                    addRelyItem(action = ReplyCommentAction(activity, item, adapter))
                    addBlockItem(action = BlockUserAction(activity, item))
                    addReportItem(action = ReportUserAction(activity, item))
                }
                // The cancel button is styled with the hind_medium font from the shared libs
                // resources, loaded through the activity.
                cancelButton(typeface = ResourcesCompat.getFont(activity, com.ralrofen.libs.R.font.hind_medium))
            }.build().show()
    }
}
