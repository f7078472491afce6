package com.ralrofen.setting.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

/** The user's own winks; [onMore] gets the row position when its more button is tapped. */
class CustomWinkAdapter(private val onMore: (Int) -> Unit) :
    BaseQuickAdapter<CustomWinkEntity, BaseViewHolder>(R.layout.item_setting_custom_wink) {

    override fun convert(holder: BaseViewHolder, item: CustomWinkEntity) {
        holder.setText(R.id.tvCustomWinkContent, item.content)
        // Status 0: not usable yet (added before the user was a member).
        holder.setGone(R.id.tvCustomWinkStatus, item.status != 0)
        holder.getView<android.view.View>(R.id.ivCustomWinkMore).click { onMore(holder.bindingAdapterPosition - headerLayoutCount) }
    }
}
