package com.ralrofen.discover.adapter

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.discover.R

/** A member's card of the search grid: the normal card inside a gold frame. */
class SearchListPhotoFrameProvider(hiddenTip: Boolean = false) : SearchListNormalProvider(hiddenTip) {
    override val itemViewType: Int
        get() = SearchListAdapter.TYPE_PHOTO_FRAME

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        super.convert(helper, item)
        helper.itemView.setBackgroundResource(R.drawable.disc2_bg_member_frame)
    }
}
