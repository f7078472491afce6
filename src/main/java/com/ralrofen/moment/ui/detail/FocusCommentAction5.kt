package com.ralrofen.moment.ui.detail

import com.ralrofen.libs.extend.showSoftInput

class FocusCommentAction5(private val activity: MomentDetailActivity): () -> Unit {
    override fun invoke() {
        // Request focus before showing the keyboard so input targets etComment.
        activity.etComment.requestFocus()
        activity.showSoftInput(activity.etComment)
    }
}
