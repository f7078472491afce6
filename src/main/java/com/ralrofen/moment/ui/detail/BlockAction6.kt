package com.ralrofen.moment.ui.detail

class BlockAction6(private val activity: MomentDetailActivity): () -> Unit {
    /**
     * No logic here. It only forwards the call to block() on the activity.
     */
    override fun invoke() {
        activity.block()
    }
}
