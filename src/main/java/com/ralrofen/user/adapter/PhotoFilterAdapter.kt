/*
 * Shows the available photo filters, each with a preview, a premium tag and a selection highlight.
 * The list is loaded from FilterManager when the adapter is built. lastSelectPosition is the only
 * selection state: convert styles rows from it, and the click handler updates it and redraws every
 * row. Callers read the current choice with getSelectItem and are told of changes through the
 * listener.
 */
package com.ralrofen.user.adapter

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.imageFilter.FilterManager
import com.ralrofen.user.imageFilter.PhotoFilterEntity

class PhotoFilterAdapter : BaseQuickAdapter<PhotoFilterEntity, BaseViewHolder>(
    layoutResId = R.layout.item_photo_filter
) {

    private var itemClickListener: ((position: Int, entity: PhotoFilterEntity) -> Unit)? = null
    var lastSelectPosition = 0
    /**
     * This is a snapshot of the user taken once in init, so gender and gold status are not re-read
     * later.
     */
    private val mySelf: UserEntity

    init {
        // The !! means a user must already be stored in UserManager when the adapter is
        // constructed, or construction throws.
        mySelf = UserManager.getInstance().user!!
        setList(FilterManager.instance.allFilter)
    }

    fun setItemClickListener(itemClickListener: (position: Int, entity: PhotoFilterEntity) -> Unit) {
        this.itemClickListener = itemClickListener
    }

    fun getSelectItem(): PhotoFilterEntity {
        // The selection starts at 0, so the first filter counts as selected before any tap; an
        // empty list makes this lookup throw.
        return data[lastSelectPosition]
    }

    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onItemViewHolderCreated(viewHolder, viewType)
        // This runs once per created holder rather than per bind, so the animated overlay is
        // loaded only once for each recycled view.
        val simpleView = viewHolder.getView<ImageView>(R.id.iv_photo_filter_simple_layer)
        val mId =
            if (!TypeConfig.getInstance()
                    .isFemale(mySelf.gender) && !TypeConfig.getInstance().isCouple(mySelf.gender)
            ) {
                R.drawable.shining_men
            } else {
                R.drawable.shining_women
            }
        Glide.with(context)
            .asGif()
            .load(mId)
            .into(simpleView)
    }

    override fun convert(holder: BaseViewHolder, item: PhotoFilterEntity) {
        val tvFilterName: TextView = holder.getView(R.id.tv_filter_name)
        val simpleView = holder.getView<ImageView>(R.id.iv_photo_filter_simple)
        val simpleLayerView = holder.getView<ImageView>(R.id.iv_photo_filter_simple_layer)
        val tagPremium = holder.getView<TextView>(R.id.tag_premium)
        tvFilterName.text = item.name
        // Every row except the first shows the premium tag unless the user is gold, and only row 1
        // gets the animated layer.
        tagPremium.visible(holder.bindingAdapterPosition != 0 && !mySelf.isGold)
        if (holder.bindingAdapterPosition == 1){
            simpleLayerView.visible()
        }else{
            simpleLayerView.gone()
        }
        simpleView.setImageResource(item.examplePic)
        // Row 5 gets black text on the standard tag background, and every other row gets white
        // text on the white variant.
        if (holder.bindingAdapterPosition == 5){
            tagPremium.setTextColor(Color.BLACK)
            tagPremium.setBackgroundResource(com.ralrofen.common.R.drawable.bg_profile_user_premium_tag)
        }else{
            tagPremium.setTextColor(Color.WHITE)
            tagPremium.setBackgroundResource(com.ralrofen.common.R.drawable.bg_profile_user_premium_tag_white)
        }
        holder.itemView.click {
            // The listener fires only when a different row is tapped, but tapping the current
            // selection still refreshes all rows.
            if (holder.bindingAdapterPosition != lastSelectPosition) {
                itemClickListener?.invoke(holder.bindingAdapterPosition, item)
            }
            lastSelectPosition = holder.bindingAdapterPosition
            // A full refresh is needed so that the previously selected row loses its border too.
            notifyDataSetChanged()
        }
        if (lastSelectPosition == holder.bindingAdapterPosition) {
            simpleView.setBackgroundResource(R.drawable.bg_black_border)
            tvFilterName.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
        } else {
            simpleView.background = null
            tvFilterName.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
        }
    }

}
