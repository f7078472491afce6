package com.ralrofen.module_center.help

import android.view.View
import com.ralrofen.common.data.entity.HelpCenterCommentsEntity

class CommentMoreClick(
    private val adapter: DetailHelpCenterActivity.HelpCenterCommentAdapter,
    private val item: HelpCenterCommentsEntity
) : (View) -> Unit {
    override fun invoke(view: View) {
        // Position is looked up at click time, so it reflects list changes made since binding.
        adapter.showMoreDialog(adapter.getItemPosition(item))
    }
}
