package com.ralrofen.moment.ui.detail

class BlockAction12(private val activity: MomentDetailActivity): () -> Unit {
    /**
     * Delegates entirely to the activity's block(). It holds no state itself.
     */
    override fun invoke() {
        activity.block()
    }
}
