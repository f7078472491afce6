/*
 * Shows a fixed list of twelve icons in a list view and puts a checked box on the one whose iconId
 * matches the stored selection. setDefault stores the selected id and redraws every row. Tapping a
 * row passes its position and iconId to the callback set through setItemClick. The adapter never
 * changes the selection itself, so the caller must call setDefault to move the check. Rows whose
 * isWhiteBG is set get a background shape.
 */
package com.ralrofen.module_center.discreet

import android.widget.FrameLayout
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.DiscreetAppEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.module_center.R as ModuleR

class DiscreetIconsAdapter : BaseQuickAdapter<DiscreetAppEntity, BaseViewHolder>(ModuleR.layout.item_discreet_icon) {

    /**
     * Stays null until setItemClick is called, so taps before then do nothing.
     */
    private var onItemClick: ((index: Int, type: Int) -> Unit)? = null
    /**
     * Starts at 0, so the entry with iconId 0 shows as checked until setDefault is called.
     */
    private var lastSelectedId = 0

    init {
        // The list order is the display order and not the id order: ids 6–11 come first, then 0–5.
        // So the position passed to the callback differs from the iconId; position 0 holds iconId
        // 6.
        setList(
            listOf(
                DiscreetAppEntity(6, ModuleR.drawable.plan7),
                DiscreetAppEntity(7, ModuleR.drawable.plan8),
                DiscreetAppEntity(8, ModuleR.drawable.plan9, true),
                DiscreetAppEntity(9, ModuleR.drawable.plan10, true),
                DiscreetAppEntity(10, ModuleR.drawable.plan11),
                DiscreetAppEntity(11, ModuleR.drawable.plan12),
                DiscreetAppEntity(0, ModuleR.drawable.plan1, true),
                DiscreetAppEntity(1, ModuleR.drawable.plan2, true),
                DiscreetAppEntity(2, ModuleR.drawable.plan3, true),
                DiscreetAppEntity(3, ModuleR.drawable.plan4),
                DiscreetAppEntity(4, ModuleR.drawable.plan5),
                DiscreetAppEntity(5, ModuleR.drawable.plan6)
            )
        )
    }

    fun setItemClick(onItemClick: (index: Int, type: Int) -> Unit) {
        this.onItemClick = onItemClick
    }


    /**
     * Every row is redrawn because the row that was checked before must also be redrawn as
     * unchecked.
     */
    fun setDefault(lastSelectedId: Int) {
        this.lastSelectedId = lastSelectedId
        notifyDataSetChanged()
    }

    override fun convert(holder: BaseViewHolder, item: DiscreetAppEntity) {
        UserManager.getInstance().user?.isGold()
        // The premium label is hidden on every row, whatever the call above returns.
        holder.setVisible(ModuleR.id.tv_premium, false)
        val ivCheck: ImageView = holder.getView(ModuleR.id.iv_check)
        val ivDiscreetIcon: ImageView = holder.getView(ModuleR.id.iv_discreet_icon)
        // Both branches set the background because views are reused, and a previous row's shape
        // would otherwise carry over.
        if (!item.isWhiteBG)
            holder.getView<FrameLayout>(ModuleR.id.fl_discreet_icon).background = null
        else {
            holder.getView<FrameLayout>(ModuleR.id.fl_discreet_icon).background =
                context.drawable(ModuleR.drawable.shape_discreet_icon_bg)
        }
        ivDiscreetIcon.setImageResource(item.icon)
        if (item.iconId == lastSelectedId) {
            ivCheck.setImageResource(R.drawable.icon_checkbox_selected)
        } else {
            ivCheck.setImageResource(R.drawable.icon_checkbox_unselected)
        }
        // layoutPosition is read when the tap happens, not when the row is bound.
        holder.itemView.click { onItemClick?.invoke(holder.layoutPosition, item.iconId) }
    }
}
