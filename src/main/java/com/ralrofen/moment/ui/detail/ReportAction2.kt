package com.ralrofen.moment.ui.detail

class ReportAction2(private val activity: MomentDetailActivity): () -> Unit {
    /**
     * Delegates to report() on the activity passed at construction.
     */
    override fun invoke() {
        activity.report()
    }
}
