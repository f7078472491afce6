/*
 * Retry callback that re-runs the comment activity's request by calling httpRequest with argument
 * 1.
 */
package com.ralrofen.moment.ui.companion

class CompanionCommentActivityHttpRequestRetry(private val companionCommentActivity: CompanionCommentActivity) :
    () -> Unit {
    override fun invoke() {
        companionCommentActivity.httpRequest(1)
    }

}
