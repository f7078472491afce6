/*
 * Applies a like result: type 1 sets voted to 1, type 2 sets it to 0, and any other type leaves it
 * unchanged; the activity then refreshes the like count.
 */
package com.ralrofen.module_center.help

import com.ralrofen.common.data.entity.ItemHelpCenterEntity

class LikeUpdateAction (
    private val type: Int,
    private val item: ItemHelpCenterEntity,
    private val activity: DetailHelpCenterActivity
) : (Void)->Unit{

    override fun invoke(it: Void) {
        when (type) {
            1 -> item.voted = 1
            2 -> item.voted = 0
        }
        activity.updateLikeCountStatus(item)
    }
}
