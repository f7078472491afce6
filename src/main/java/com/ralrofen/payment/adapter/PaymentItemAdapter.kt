/*
 * Binds one subscription option row from a SkuShowTextBean. The row shows a top tip, the month
 * count with a singular or plural label, a monthly average price, a total price, a selected state
 * and an invite badge. When the item is marked isActivity, the total shows the introductory price
 * together with a tip label; otherwise it shows the regular sum price.
 */
package com.ralrofen.payment.adapter

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.SkuShowTextBean

class PaymentItemAdapter(
    @LayoutRes layoutResId: Int, data: MutableList<SkuShowTextBean>,
    private val isShowSaveTip: Boolean = true
) :
    BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: SkuShowTextBean) {
        if (item.topTip.isNotEmpty()) {
            holder.setText(R.id.tvBestValue, item.topTip)
            holder.setVisible(R.id.tvBestValue, true)
        } else {
            // INVISIBLE rather than GONE keeps the tip's space, so rows with and without a tip
            // keep the same layout.
            holder.getView<TextView>(R.id.tvBestValue).visibility = View.INVISIBLE
        }
        holder.setText(R.id.tvMoNum, item.month.toString())
        // Only the label differs: 12 months gets the plural string, while 1 or fewer gets the
        // singular one, and payMoPrice is shown in both cases.
        if (item.month > 1) {
            holder.setText(R.id.tvMo, context.getString(R.string.label_months))
            holder.setText(R.id.tvPriceMonthAvg, item.payMoPrice)

        } else {
            holder.setText(R.id.tvMo, context.getString(R.string.label_month))
            holder.setText(R.id.tvPriceMonthAvg, item.payMoPrice)
        }
        val tvMoPrice = holder.getView<TextView>(R.id.tvMoPrice)
        if (item.isActivity) {
            tvMoPrice.text = item.introductorySumPrice
            holder.getView<TextView>(R.id.tvHalfTip).visibility = View.VISIBLE
        } else {
            tvMoPrice.text = item.paySumPrice
            holder.getView<TextView>(R.id.tvHalfTip).visibility = View.GONE
        }

        // The selection comes from the bean, so a changed isSelect shows only after the row is
        // bound again.
        holder.getView<ConstraintLayout>(R.id.clRoot).isSelected = item.isSelect
        //邀请免费角标
        val tvInviteFreeDay = holder.getView<TextView>(R.id.tvInviteFreeDayTip)
        // A count of 7 puts "7" into the format string; zero or a negative count hides the badge
        // with GONE.
        if (item.inviteFreeDay > 0) {
            val value = String.format(
                string(R.string.label_invite_free_day),
                item.inviteFreeDay.toString()
            )
            tvInviteFreeDay.text = value
            tvInviteFreeDay.visible()
        } else {
            tvInviteFreeDay.gone()
        }

    }
}
