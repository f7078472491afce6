package com.ralrofen.discover.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.dimen

/**
 * A user card for non-members in the verified and premium lists: the photo dimmed under an
 * upgrade hint, no name or details.
 */
class DiscoverListBlurProvider : BaseItemProvider<ListUserEntity>() {
    override val itemViewType: Int
        get() = SearchListAdapter.TYPE_BLUR_ITEM
    override val layoutId: Int
        get() = R.layout.item_discover_blur

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        helper.getView<ImageView>(R.id.ivHeader).run {
            load(path = item.avatar, radius = dimen(R.dimen.fillet_radius_browse), cropInfo = item.cropInfo)
        }
    }
}
