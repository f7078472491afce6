/*
 * Shows at most three photo tiles for a greeting card. GreetingCardTypeDelegate decides each row's
 * kind (add tile, photo or last photo) from the same data list. Taps are not handled here but
 * forwarded through optional lambdas the caller registers with the set methods; any lambda left
 * unset is skipped. A photo tap reports the attach id and url, or empty strings when the photo is
 * already selected, and then the row position.
 */
package com.ralrofen.common.activity.photo.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.visible

class GreetingCardAdapter(
    dataList: MutableList<PhotoEntity>
) : BaseDelegateMultiAdapter<PhotoEntity, BaseViewHolder>(dataList) {

    companion object {
        const val PHOTO_PLACEHOLDER = "photo_placeHolder"
        const val TYPE_ADD = 0
        const val TYPE_PHOTO = 1
        const val TYPE_LAST_PHOTO = 2
    }

    init {
        setMultiTypeDelegate(GreetingCardTypeDelegate(dataList))
        getMultiTypeDelegate()?.addItemType(TYPE_ADD, R.layout.item_card_add_more_photo)
            ?.addItemType(TYPE_PHOTO, R.layout.item_card_photo)
            ?.addItemType(TYPE_LAST_PHOTO, R.layout.item_card_photo)
    }

    /**
     * Caps the rows at three even when data holds more, so entries past index 2 are never bound.
     */
    override fun getDefItemCount(): Int {
        return data.size.coerceAtMost(3)
    }

    /**
     * Receives bindingAdapterPosition, which RecyclerView reports as NO_POSITION (-1) once the row
     * is no longer bound.
     */
    private var onItemPositionClick: ((Int) -> Unit)? = null

    fun setOnItemPositionClick(onItemPositionClick: (Int) -> Unit) {
        this.onItemPositionClick = onItemPositionClick
    }

    private var onChoiceIdClick: ((String) -> Unit)? = null

    fun setChoiceIdClick(onChoiceIdClick: (String) -> Unit) {
        this.onChoiceIdClick = onChoiceIdClick
    }

    private var onChoiceUrl: ((String) -> Unit)? = null

    fun setChoiceUrlClick(onChoiceUrl: (String) -> Unit) {
        this.onChoiceUrl = onChoiceUrl
    }

    private var onAddItemClick: (() -> Unit)? = null

    fun setAddItemClick(onAddItemClick: () -> Unit) {
        this.onAddItemClick = onAddItemClick
    }

    private var onReplaceBtnClick: (() -> Unit)? = null

    fun setReplaceBtnClick(onReplaceBtnClick: () -> Unit) {
        this.onReplaceBtnClick = onReplaceBtnClick
    }

    override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
        when (holder.itemViewType) {
            TYPE_ADD -> {
                holder.getView<TextView>(R.id.select_from_my_photo)
                    .keepOriginTextSize(10f)
                holder.itemView.click {
                    onAddItemClick?.invoke()
                }
            }
            TYPE_PHOTO -> {
                val imageView = holder.getView<ImageView>(R.id.iv_photo)
                val choice = holder.getView<ImageView>(R.id.iv_choice)
                imageView.load(item.url)
                // The image and the check icon share one handler, and the callbacks fire in order,
                // so the id and url arrive before the position.
                listOf(imageView, choice).clicks {
                    // Decided from the item's isSelect as captured when the row was bound.
                    onChoiceIdClick?.invoke(if (item.isSelect) "" else item.attachId)
                    onChoiceUrl?.invoke(if (item.isSelect) "" else item.url)
                    onItemPositionClick?.invoke(holder.bindingAdapterPosition)
                }
                // Set after the listener, which reads no state until it is tapped.
                choice.isSelected = item.isSelect
            }
            TYPE_LAST_PHOTO -> {
                val container = holder.getView<ImageView>(R.id.iv_photo)
                val choice = holder.getView<ImageView>(R.id.iv_choice)
                val replace = holder.getView<TextView>(R.id.tv_add_other_photo)
                container.load(item.url)
                listOf(container, choice).clicks {
                    // Unlike TYPE_PHOTO, this reads the check icon's selected state at tap time;
                    // that state was set from item.isSelect at the last bind.
                    onChoiceIdClick?.invoke(if (choice.isSelected) "" else item.attachId)
                    onChoiceUrl?.invoke(if (choice.isSelected) "" else item.url)
                    onItemPositionClick?.invoke(holder.bindingAdapterPosition)
                }
                choice.isSelected = item.isSelect
                // The last photo reuses the photo layout and also shows the replace button, which
                // is wired to onReplaceBtnClick.
                replace.visible()
                replace.click { onReplaceBtnClick?.invoke() }
            }
        }
    }
}
