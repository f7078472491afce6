/*
 * Click handler that collapses a comment's reply section. It hides the hide-replies label, the
 * reply divider and the nested reply list, then discards the loaded replies.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.libs.extend.gone
import com.ralrofen.moment.ui.companion.CompanionCommentActivity.CompanionCommentAdapter

internal class HideRepliesClick(
    private val tvHideReplies: TextView,
    private val viewReplyDivider: View,
    private val recyclerReply: RecyclerView,
    private val item: CompanionCommentEntity,
    private val adapter: CompanionCommentAdapter,
    private val viewExpandDivider: View,
    private val tvExpand: TextView,
) : (View) -> Unit {
    override fun invoke(it: View) {
        tvHideReplies.gone()
        viewReplyDivider.gone()
        recyclerReply.gone()
        // The replies are removed from the item, not only hidden.
        item.replies.clear()
        // Called after the clear, so setExpandText works from an item with no replies loaded and
        // can restore the expand divider and label.
        adapter.setExpandText(viewExpandDivider, tvExpand, item)
    }
}
