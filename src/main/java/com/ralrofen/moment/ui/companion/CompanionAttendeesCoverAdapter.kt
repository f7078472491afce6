/*
 * Binds attendee avatars for a cover strip, showing a hidden-profile placeholder when the profile
 * is hidden and otherwise the profile avatar, both loaded with an option_circle style. The last of
 * exactly four items gets a more overlay instead of the white stroke border.
 */
package com.ralrofen.moment.ui.companion

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.extend.load
import com.ralrofen.moment.R

class CompanionAttendeesCoverAdapter :
    BaseQuickAdapter<CompanionAttendEntity, BaseViewHolder>(R.layout.item_companion_attendees_cover) {

    override fun convert(holder: BaseViewHolder, item: CompanionAttendEntity) {
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        // Only with exactly four items: the overlay goes on position 3, while lists of 3 or 5
        // items show none.
        if (holder.layoutPosition == itemCount - 1 && itemCount == 4) {
            // 共4个时,最后一个头像上显示“更多”
            if (item.isHideProfile()) {
                ivAvatar.load(
                    com.ralrofen.common.R.drawable.hidden_circle,
                    "option_circle"
                )
            } else {
                ivAvatar.load(item.profile.avatar, "option_circle", isCrop = true)
            }
            holder.setGone(R.id.iv_more, false)
            // Clearing the background drops the white stroke that the other avatars get.
            ivAvatar.setBackgroundResource(0)
        } else {
            if (item.isHideProfile()) {
                ivAvatar.load(
                    com.ralrofen.common.R.drawable.hidden_circle,
                    "option_circle"
                )
            } else {
                ivAvatar.load(item.profile.avatar, "option_circle")
            }
            holder.setGone(R.id.iv_more, true)
            ivAvatar.setBackgroundResource(R.drawable.shape_white_stoke)
        }
    }
}
