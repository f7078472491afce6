package com.ralrofen.setting.adapter

import android.widget.CompoundButton
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

/**
 * The privacy switches: a row per [PrivacyItem] (a row with disable -1 is a section title). A tap
 * on a row hands it to the check listener with its state before the tap; the listener toggles it
 * with [setChecked] once it goes ahead. Rows with [PrivacyItem.goldAction] show "Gold" to members
 * without Gold.
 */
class PrivacyItemAdapter : BaseQuickAdapter<PrivacyItemAdapter.PrivacyItem, BaseViewHolder>(R.layout.item_privacy_switch) {

    /** [requestKey] and [yesValue] are what setProfilePrivacy sends to turn the row on. */
    data class PrivacyItem(
        val requestKey: String,
        val yesValue: Long,
        val title: String,
        val desc: String = "",
        val goldAction: Boolean = false,
        var isChecked: Boolean = false,
        val disable: Int = 0,
        val hideType: String? = null,
    )

    private var isGold = false
    private var checkClickListener: ((PrivacyItemAdapter, Int, PrivacyItem) -> Unit)? = null

    fun updateIsGold(gold: Boolean) {
        isGold = gold
        notifyDataSetChanged()
    }

    fun setCheckClickListener(listener: (PrivacyItemAdapter, Int, PrivacyItem) -> Unit) {
        checkClickListener = listener
    }

    /** Toggles the row at [position]. */
    fun setChecked(position: Int) {
        if (position !in data.indices) return
        data[position].isChecked = !data[position].isChecked
        notifyItemChanged(position)
    }

    override fun convert(holder: BaseViewHolder, item: PrivacyItem) {
        val header = item.disable == -1
        holder.setText(R.id.tvPrivacyTitle, item.title)
        holder.setText(R.id.tvPrivacyDesc, item.desc)
        holder.setGone(R.id.tvPrivacyDesc, header || item.desc.isEmpty())
        holder.setGone(R.id.tvPrivacyGold, header || !item.goldAction || isGold)
        val switch = holder.getView<CompoundButton>(R.id.swPrivacy)
        holder.setGone(R.id.swPrivacy, header)
        switch.isChecked = item.isChecked
        holder.itemView.isClickable = !header
        if (header) return
        holder.itemView.click {
            val position = holder.bindingAdapterPosition
            if (position in data.indices) checkClickListener?.invoke(this, position, data[position])
        }
    }
}
