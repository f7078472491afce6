package com.ralrofen.contact.ui.like

import com.ralrofen.common.data.entity.ListUserEntity

/**
 * Run once my profile is visible again: likes [user] back and clears the user's "new" badge.
 */
class LikeUserUnhideAction(
    private val fragment: ContactLikeMeFragment,
    private val user: ListUserEntity
) : () -> Unit {

    override fun invoke() {
        fragment.toLike(user.userId) {
            fragment.deleteNewBadges(user.userId)
        }
    }
}
