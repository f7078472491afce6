package com.ralrofen.moment.ui.detail

import com.ralrofen.moment.likeMoment

class LikeMomentAction10(private val activity: MomentDetailActivity): () -> Unit {
    override fun invoke() {
        // Passes true unless liked is exactly 1, so each call toggles.
        likeMoment(activity.timeLine,activity.timeLine.liked != 1)
    }
}
