package com.ralrofen.moment.ui.detail

class DeleteAction9(private val activity: MomentDetailActivity): () -> Unit {
    override fun invoke() {
        // Uses the activity's current timeLine at click time for the delete dialog.
        activity.deleteDialog(activity.timeLine)
    }
}
