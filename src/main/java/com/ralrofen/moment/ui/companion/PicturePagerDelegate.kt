package com.ralrofen.moment.ui.companion

import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.ralrofen.libs.gallery.entity.AssetEntity

class PicturePagerDelegate(private val activity: CompanionAddActivity) :
    BaseMultiTypeDelegate<AssetEntity>() {
    override fun getItemType(data: List<AssetEntity>, position: Int): Int {
        // Type 0 marks the placeholder entry, matched by path; every other asset is type 1.
        return if (data[position].path == activity.photoPlaceHolder) {
            0
        } else {
            1
        }
    }
}
