package com.ralrofen.module_center.help

import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.net.exception.ApiException

class LikeCountCallback(
    private val type: Int,
    private val item: ItemHelpCenterEntity,
    private val activity: DetailHelpCenterActivity
) :
    (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        // Type 1 lowers likeCnt by one and clears voted, type 2 raises it and sets voted; any other
        // type leaves both unchanged, but the view still refreshes.
        when (type) {
            1 -> { item.likeCnt--; item.voted = 0 }
            2 -> { item.likeCnt++; item.voted = 1 }
        }
        activity.updateLikeCountStatus(item)
    }
}
