package com.ralrofen.payment.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.extend.string
import com.ralrofen.payment.R

/** The plans page during a free-days promotion (promo type 2): each plan shows its free days. */
@Route(path = "/payment/BigSavePaymentActivity")
class BigSavePaymentActivity : PaymentActivity() {
    override val title: String get() = string(R.string.pay_title_big_save)
}
