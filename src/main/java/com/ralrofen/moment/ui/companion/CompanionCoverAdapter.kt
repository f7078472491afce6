/*
 * List adapter for cover options: each row loads the option's value as an image with the
 * "option_corner" style and marks its check icon selected when the option's key equals the current
 * choice key.
 */
package com.ralrofen.moment.ui.companion

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.extend.load
import com.ralrofen.moment.R

class CompanionCoverAdapter(private var chooseKey: Long) :
    BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.item_companion_cover) {
    override fun convert(holder: BaseViewHolder, item: TypeEntity) {
        val ivPic = holder.getView<ImageView>(R.id.iv_pic)
        val ivChoose = holder.getView<ImageView>(R.id.iv_choose)
        ivPic.load(item.value, "option_corner")
        ivChoose.isSelected = chooseKey == item.key
    }

    /**
     * Stores the new chosen key and redraws every row, because both the old and the new row change
     * their selection state.
     */
    fun setKey(key: Long) {
        this.chooseKey = key
        notifyDataSetChanged()
    }
}
