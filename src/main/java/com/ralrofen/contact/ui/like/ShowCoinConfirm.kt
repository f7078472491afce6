/*
 * Confirm action of the coin dialog: with a positive coin balance it hands the row to
 * fragment.userCoin, otherwise it opens the upgrade page.
 */
package com.ralrofen.contact.ui.like

import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.router.goUpgrade

class ShowCoinConfirm(
    private val user: UserEntity,
    private val fragment: ContactLikeMeFragment,
    private val position: Int
) : () -> Unit {

    override fun invoke() {
        // A balance of zero or less goes to upgrade.
        if (user.coins > 0) {
            fragment.userCoin(position)
        } else {
            goUpgrade(bannerType = "PAYMENT_BANNER_INDEX_FAV_ALL", openFrom = "Likes_Me_Card")
        }
    }
}
