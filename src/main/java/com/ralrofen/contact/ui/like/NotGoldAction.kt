/*
 * Sends a non-gold user to the upgrade page, passing the tapped user's gender and avatar for the
 * banner.
 */
package com.ralrofen.contact.ui.like

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.goUpgrade

class NotGoldAction(private val item: ListUserEntity) : () -> Unit{

    override fun invoke() {
        goUpgrade("PAYMENT_BANNER_INDEX_FAV_ITEM", item.gender, item.avatar,"Likes_Me_Card")
    }
}
