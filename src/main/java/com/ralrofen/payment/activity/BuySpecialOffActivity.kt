package com.ralrofen.payment.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.extend.string
import com.ralrofen.payment.R

/** The plans page the likes / viewed-me lists open to see everyone. */
@Route(path = "/payment/BuySpecialOffActivity")
class BuySpecialOffActivity : PaymentActivity() {
    override val title: String get() = string(R.string.pay_title_special_off)
}
