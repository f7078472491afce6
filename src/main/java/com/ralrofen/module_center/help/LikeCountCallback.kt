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
        // Type 1 lowers likeCnt by one and type 2 raises it; any other type leaves it unchanged,
        // but the view still refreshes.
        when (type) {
            1 -> item.likeCnt--
            2 -> item.likeCnt++
        }
        activity.updateLikeCountStatus(item)
    }
}
