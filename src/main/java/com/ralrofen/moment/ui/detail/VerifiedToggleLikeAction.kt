/*
 * Passes a new ToggleLikeAction and the activity to needVerify rather than toggling the like
 * directly.
 */
package com.ralrofen.moment.ui.detail

import com.ralrofen.common.action.needVerify

class VerifiedToggleLikeAction(private val activity: MomentDetailActivity): () -> Unit {
    override fun invoke() {
        needVerify(activity, ToggleLikeAction(activity))
    }
}
