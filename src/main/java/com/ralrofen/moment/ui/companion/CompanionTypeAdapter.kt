package com.ralrofen.moment.ui.companion

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.moment.R

/** The fun-event types of the type pop-up, one name a row. */
class CompanionTypeAdapter : BaseQuickAdapter<CompanionTypeEntity, BaseViewHolder>(R.layout.item_companion_type) {
    override fun convert(holder: BaseViewHolder, item: CompanionTypeEntity) {
        holder.getView<TextView>(R.id.title).text = item.descr
    }
}
