/*
 * Binds the more-photos list on top of SmCardBaseEmptyStateAdapter. It inflates one photo layout
 * for every view type and fills it from dataList by position. Taps on a photo or its check icon go
 * to up to three optional callbacks in order: attach id, url, then position.
 */
package com.ralrofen.common.activity.photo.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.utils.UIHelper

class SmCardMorePhotosAdapter(
    dataList: MutableList<PhotoEntity>
) : SmCardBaseEmptyStateAdapter<PhotoEntity>(dataList) {
    private var onItemPositionClick: ((Int) -> Unit)? = null

    fun setOnItemPositionClick(onItemPositionClick: (Int) -> Unit) {
        this.onItemPositionClick = onItemPositionClick
    }

    private var onChoiceClick: ((String) -> Unit)? = null

    fun setChoiceClick(onChoiceClick: (String) -> Unit) {
        this.onChoiceClick = onChoiceClick
    }

    private var onItemClick: ((String) -> Unit)? = null

    fun setOnItemClick(onItemClick: (String) -> Unit) {
        this.onItemClick = onItemClick
    }
    /**
     * viewType is ignored, so every holder gets item_card_photo.
     */
    override fun bindViewViewHolder(parent: ViewGroup, viewType: Int): View =
        UIHelper.inflate(parent.context, R.layout.item_card_photo)

    override fun bindHolderItem(holder: BaseViewHolder, position: Int) {
        bindNormalItem(holder, position)
    }

    private fun bindNormalItem(holder: BaseViewHolder, position: Int) {
        val imageView = holder.getView<ImageView>(R.id.iv_photo)
        val choice = holder.getView<ImageView>(R.id.iv_choice)
        val entity = dataList[position]
        listOf(imageView, choice).clicks {
            // Both values become empty strings when the check icon is selected at tap time; that
            // state mirrors entity.isSelect from the last bind.
            onChoiceClick?.invoke(if (choice.isSelected) "" else entity.attachId)
            onItemClick?.invoke(if (choice.isSelected) "" else entity.url)
            onItemPositionClick?.invoke(holder.bindingAdapterPosition)
        }
        choice.isSelected = entity.isSelect
        // Loads with the entity's crop info and cropping turned on; useCache drives both cache
        // flags.
        imageView.load(
            path = entity.url,
            cropInfo = entity.cropInfo,
            useCache = entity.useCache,
            useMemoryCache = entity.useCache,
            isCrop = true
        )
    }
}
