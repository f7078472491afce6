package com.ralrofen.profile.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.profile.R

/** The photos of a profile's story, in a row: one image a url. */
class BusinessPhotoAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_profile_volunteer_pohoto) {
    override fun convert(holder: BaseViewHolder, item: String) {
        holder.getView<ImageView>(R.id.thumb).load(item, radius = dp2Px(8))
    }
}
