package com.ralrofen.common.widget.gallery

import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate

/** The gallery grid's view type is the model's [GalleryModel.type]. */
class GalleryTypeDelegate : BaseMultiTypeDelegate<GalleryModel>() {
    override fun getItemType(data: List<GalleryModel>, position: Int): Int = data[position].type
}
