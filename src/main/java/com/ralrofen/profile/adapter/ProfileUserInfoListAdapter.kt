package com.ralrofen.profile.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ProfileUserInfoEntity
import com.ralrofen.profile.R

/** The rows of a profile's information list (label and value); [showOnlyCount] limits it to the first few. */
class ProfileUserInfoListAdapter : BaseQuickAdapter<ProfileUserInfoEntity, BaseViewHolder>(R.layout.item_profile_user_info_row) {
    var showOnlyCount: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int = if (showOnlyCount) minOf(super.getItemCount(), SHOWN_COUNT) else super.getItemCount()

    override fun convert(holder: BaseViewHolder, item: ProfileUserInfoEntity) {
        holder.setText(R.id.tv_info_title, item.title)
        holder.setText(R.id.tv_info_content, item.content)
    }

    companion object {
        /** Rows shown before "view all". */
        const val SHOWN_COUNT = 5
    }
}
