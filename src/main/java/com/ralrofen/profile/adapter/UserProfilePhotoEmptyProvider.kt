package com.ralrofen.profile.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.profile.R

/** The card shown in place of photos when a profile has none to show (type 1006). */
class UserProfilePhotoEmptyProvider : BaseItemProvider<PhotoEntity>() {
    override val itemViewType: Int = 1006

    override val layoutId: Int = R.layout.item_profile_photo_empty

    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {
        helper.getView<ImageView>(R.id.iv_profile_photo_empty).setImageResource(item.localImage)
    }
}
