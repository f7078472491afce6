/*
 * A callback that asks the details activity to like the moment.
 */
package com.ralrofen.module_center.joke

/**
 * @desc 喜欢动态
 */
class LikeMomentAction(private val activity: FriendlyJokesDetailsActivity) : () -> Unit {
    override fun invoke() {
        activity.likeMoment()
    }
}
