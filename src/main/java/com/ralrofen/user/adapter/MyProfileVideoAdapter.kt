/*
 * Binds profile video slots: an entry with an empty coverUrl shows the add frame and hides the
 * mask, while a non-empty coverUrl hides the add frame, shows the mask and loads the cover with
 * 4dp rounded corners.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.user.R

class MyProfileVideoAdapter(layoutResId: Int, data: MutableList<ProfileVideoEntity>)
    : BaseQuickAdapter<ProfileVideoEntity, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: ProfileVideoEntity) {
        holder.setGone(R.id.fl_add,item.coverUrl.isNotEmpty())
        holder.setGone(R.id.flMask,item.coverUrl.isEmpty())
        val videoCover = item.coverUrl
        if (videoCover.isNotEmpty()){
            holder.getView<ImageView>(R.id.imgVideoCover).load(videoCover, radius = 4.dp2Px())
        }
    }

}
