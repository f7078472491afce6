package com.ralrofen.user.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.user.R

/** My own hobby tags, each its text and a delete icon (R.id.icon_delete). */
class CustomizedTagsAdapter(data: MutableList<CustomizedHobbyEntity>) :
    BaseQuickAdapter<CustomizedHobbyEntity, BaseViewHolder>(R.layout.item_customized_tag, data) {
    override fun convert(holder: BaseViewHolder, item: CustomizedHobbyEntity) {
        holder.setText(R.id.tv_customized_tag, item.content)
    }
}
