package com.ralrofen.payment.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.payment.R
import com.ralrofen.payment.adapter.PaymentItemMMAdapter
import com.ralrofen.payment.modle.SkuShowTextBean

/** The plans page of apps whose plans show as monthly totals with their savings. */
@Route(path = "/payment/mmPaymentActivity")
class MMPaymentActivity : PaymentActivity() {
    override fun createAdapter(): BaseQuickAdapter<SkuShowTextBean, BaseViewHolder> =
        PaymentItemMMAdapter(R.layout.item_payment_plan_mm, plans, showSaveTip = true)
}
