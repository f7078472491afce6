package com.ralrofen.moment.ui.detail

import com.ralrofen.libs.extend.showSoftInput

class FocusCommentAction11(private val activity: MomentDetailActivity): () -> Unit {
    override fun invoke() {
        // Focus comes first, so the soft keyboard opens for etComment.
        activity.etComment.requestFocus()
        activity.showSoftInput(activity.etComment)
    }
}
