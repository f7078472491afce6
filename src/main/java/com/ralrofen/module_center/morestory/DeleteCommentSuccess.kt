package com.ralrofen.module_center.morestory

internal class DeleteCommentSuccess(
    private val activity: DetailMoreInfoActivity,
    private val position: Int
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // Removes by the captured position; the index from the response is ignored.
        activity.adapter.removeAt(position)
        activity.updateCommentCounter(false)
    }
}
