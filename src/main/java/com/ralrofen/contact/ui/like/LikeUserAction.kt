package com.ralrofen.contact.ui.like

import com.ralrofen.common.data.entity.ListUserEntity

class LikeUserAction(
    private val fragment: ContactLikeMeFragment,
    private val user: ListUserEntity
) : () -> Unit {

    override fun invoke() {
        // Hands the like to the fragment's unHide handler instead of liking directly.
        fragment.unHide.invoke(
            LikeUserUnhideAction(fragment,  user)
        )
    }
}
