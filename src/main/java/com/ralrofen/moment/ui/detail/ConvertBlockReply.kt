package com.ralrofen.moment.ui.detail

/**
 * Reads replyAdapter.data[position] only when invoked. Nothing happens if blockReply is null.
 */
class ConvertBlockReply(private val adapter: MomentDetailActivity.MomentDetailCommentsAdapter,
                        private val replyAdapter: MomentDetailActivity.MomentDetailReplyAdapter, private val position: Int): () -> Unit {
    override fun invoke() {
        adapter.blockReply?.invoke(replyAdapter.data[position])
    }
}
