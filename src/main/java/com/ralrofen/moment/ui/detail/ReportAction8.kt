package com.ralrofen.moment.ui.detail

class ReportAction8(private val activity: MomentDetailActivity): () -> Unit {
    /**
     * Forwards straight to the activity's report(). It keeps no state of its own.
     */
    override fun invoke() {
        activity.report()
    }
}
