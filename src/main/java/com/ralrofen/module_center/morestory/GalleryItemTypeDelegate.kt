package com.ralrofen.module_center.morestory

import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate

/** The placeholder entry is the "add" cell of [MoreInfoStoryGalleryAdapter], every other one a photo. */
class GalleryItemTypeDelegate : BaseMultiTypeDelegate<String>() {
    override fun getItemType(data: List<String>, position: Int): Int =
        if (data[position] == MoreInfoStoryGalleryAdapter.PhotoPlaceHolder) MoreInfoStoryGalleryAdapter.TYPE_ADD
        else MoreInfoStoryGalleryAdapter.TYPE_PHOTO
}
