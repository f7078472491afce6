/*
 * Binds each SkuShowTextBean to one row of a purchase-option list. BaseQuickAdapter calls convert
 * once per visible row, and convert sets every view it touches on both branches of each check.
 * Because of that, a reused row keeps no badge, save tip or invite tip from the item it showed
 * before. The sign and size of month choose between monthly and weekly wording. The constructor
 * flag showSaveTip decides whether a non-empty save text is shown at all.
 */
package com.ralrofen.payment.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.SkuShowTextBean

import kotlin.math.abs

class PaymentItemMMAdapter(
    layoutResId: Int, data: MutableList<SkuShowTextBean>,
    private val showSaveTip:Boolean = false,
) : BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: SkuShowTextBean) {
        if(item.topTip.isNotEmpty()){
            holder.setText(R.id.tvBestValue,item.topTip)
            holder.setVisible(R.id.tvBestValue,true)
        }
        else{
            // INVISIBLE keeps the badge's layout space, unlike the gone state used for the other
            // optional texts.
            holder.getView<TextView>(R.id.tvBestValue).visibility = View.INVISIBLE
        }
        // The count shown is the absolute value, so a negative month still displays as a positive
        // number in the weekly branch below.
        holder.setText(R.id.tvMoNum, abs(item.month).toString())
        // Three cases follow: month 12 takes the multi-month total format with the month count as
        // third argument, month 1 takes the single-month format, and month 0 or below takes the
        // weekly format and labels.
        if (item.month > 1){
            holder.setText(R.id.tvPrice, String.format(string(R.string.label_mm_total_price),item.paySumPrice,item.priceCurrencyCode,item.month))
            holder.setText(R.id.tvMo, context.getString(R.string.label_months))
            holder.setText(R.id.tvType, string(R.string.label_mm_type_moth))
        }
        else if (item.month > 0){
            holder.setText(R.id.tvPrice, String.format(string(R.string.label_mm_total_price_mon),item.paySumPrice,item.priceCurrencyCode))
            holder.setText(R.id.tvMo, context.getString(R.string.label_month))
            holder.setText(R.id.tvType, string(R.string.label_mm_type_moth))
        }
        else{
            holder.setText(R.id.tvPrice, String.format(string(R.string.label_mm_total_price_week),item.paySumPrice,item.priceCurrencyCode))
            holder.setText(R.id.tvMo, context.getString(R.string.label_week))
            holder.setText(R.id.tvType, string(R.string.label_mm_type_week))
        }

        // The save text appears only when it is non-empty and showSaveTip is true; otherwise the
        // view is gone.
        if(!TextUtils.isEmpty(item.paySave)){
            holder.setText(R.id.tvSave,item.paySave)
            holder.setGone(R.id.tvSave,!showSaveTip)
        }else{
            holder.setGone(R.id.tvSave, true)
        }
        // The root's selected state drives its own drawable states, while the badge background is
        // swapped by hand just below.
        holder.getView<ConstraintLayout>(R.id.clRoot).isSelected = item.isSelect
        val best = holder.getView<View>(R.id.tvBestValue)
        if(item.isSelect){
            best.setBackgroundResource(R.drawable.shape_mm_best_value_bg)
        }
        else{
            best.setBackgroundResource(R.drawable.shape_mm_best_value_bg_unselect)
        }
        holder.setText(R.id.tvMoPrice,item.payMoPriceMMFormat)
        val inviteFreeTip = holder.getView<TextView>(R.id.tvInviteFreeDayTip)
        // A tip appears only for a positive day count; zero or negative hides it.
        if (item.inviteFreeDay > 0) {
            val format = String.format(string(R.string.label_invite_free_day),item.inviteFreeDay.toString())
            inviteFreeTip.text = format
            inviteFreeTip.visible()
        } else {
            inviteFreeTip.gone()
        }
    }
}
