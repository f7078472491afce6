package com.ralrofen.moment.ui.detail

/**
 * Looks up the reply at call time. Does nothing when reportReply is null.
 */
class ConvertReportReply(private val adapter: MomentDetailActivity.MomentDetailCommentsAdapter,
                         private val replyAdapter: MomentDetailActivity.MomentDetailReplyAdapter, private val position: Int): () -> Unit {
    override fun invoke() {
        adapter.reportReply?.invoke(replyAdapter.data[position])
    }
}
