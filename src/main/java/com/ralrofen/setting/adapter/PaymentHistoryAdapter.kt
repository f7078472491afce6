/*
 * Binds label/value string pairs to rows of a layout chosen by the caller. That layout must
 * contain tv_history_label and tv_history_value.
 */
package com.ralrofen.setting.adapter

import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.setting.R

/** Rows of the payment history: a label and its value. */
class PaymentHistoryAdapter(@LayoutRes layoutResId: Int, data: MutableList<Pair<String, String>>) :
    BaseQuickAdapter<Pair<String, String>, BaseViewHolder>(layoutResId, data) {

    /**
     * The pair's first value is the label and its second value is the value.
     */
    override fun convert(holder: BaseViewHolder, item: Pair<String, String>) {
        holder.setText(R.id.tv_history_label, item.first)
        holder.setText(R.id.tv_history_value, item.second)
    }
}
