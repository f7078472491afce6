package com.ralrofen.moment.ui.detail

class DeleteAction3(private val activity: MomentDetailActivity): () -> Unit {
    override fun invoke() {
        // timeLine is read when invoked, not when this action is built.
        activity.deleteDialog(activity.timeLine)
    }
}
