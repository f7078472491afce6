package com.ralrofen.moment.ui.detail

import com.ralrofen.common.action.needVerify

class VerifyLikeAction10(private val activity: MomentDetailActivity): () -> Unit {
    override fun invoke() {
        // Hands the like to needVerify as a callback instead of liking directly.
        needVerify(activity, LikeMomentAction10(activity))
    }
}
