/*
 * Toggles the moment's like: liked == 1 asks to unlike, and any other value asks to like.
 */
package com.ralrofen.moment.ui.detail

import com.ralrofen.moment.likeMoment

class ToggleLikeAction(private val activity: MomentDetailActivity): () -> Unit {
    override fun invoke() {
        likeMoment(activity.timeLine, activity.timeLine.liked != 1)
    }
}
