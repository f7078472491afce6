package com.ralrofen.common.activity.photo.adapter

import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.ralrofen.common.data.entity.PhotoEntity

/**
 * The card's photo grid: the placeholder entry is the "add from my photos" cell, the third entry
 * (the gallery pick) can be replaced, the others are plain photos.
 */
class GreetingCardTypeDelegate(private val dataList: List<PhotoEntity>) : BaseMultiTypeDelegate<PhotoEntity>() {
    override fun getItemType(data: List<PhotoEntity>, position: Int): Int {
        val item = dataList[position]
        return when {
            item.url == GreetingCardAdapter.PHOTO_PLACEHOLDER -> GreetingCardAdapter.TYPE_ADD
            position == 2 -> GreetingCardAdapter.TYPE_LAST_PHOTO
            else -> GreetingCardAdapter.TYPE_PHOTO
        }
    }
}
