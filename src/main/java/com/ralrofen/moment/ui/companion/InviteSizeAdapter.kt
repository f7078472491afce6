/*
 * Lists invite-size options as integer keys, titling each row from CompanionTypeManager's
 * companionInviteType and marking the one matching key as selected.
 */
package com.ralrofen.moment.ui.companion

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.libs.extend.gone

class InviteSizeAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.dialog_bottom_select_item) {

    /**
     * Starts at -1, so no row is checked until setSelect is called, unless a key is -1.
     */
    private var inviteSizeType = -1

    override fun convert(holder: BaseViewHolder, item: Int) {
        val title = holder.getView<TextView>(R.id.title)
        holder.getView<TextView>(R.id.tvGold).gone()
        val checkBox = holder.getView<ImageView>(R.id.checkbox)
        checkBox.setImageResource(R.drawable.choice_single_selector)
        title.text = CompanionTypeManager.getInstance().companionInviteType[item]
        checkBox.isSelected = inviteSizeType == item
    }

    fun setSelect(inviteSizeType: Int) {
        this.inviteSizeType = inviteSizeType
        // All rows are redrawn so the previously checked row clears as the new one is checked.
        notifyDataSetChanged()
    }
}
