/*
 * Click handler that starts loading the replies of a comment.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import com.ralrofen.common.data.entity.CompanionCommentEntity

internal class ExpandRepliesClick(
    private val item: CompanionCommentEntity,
    private val activity: CompanionCommentActivity,
) : (View) -> Unit {
    override fun invoke(it: View) {
        // The loading flag is set and the list redrawn before the fetch, so the item can show its
        // loading state while replies arrive.
        item.loading = true
        activity.companionCommentAdapter.notifyDataSetChanged()
        activity.getCompanionRepliesByComment(item)
    }
}
