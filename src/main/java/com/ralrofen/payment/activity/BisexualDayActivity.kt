package com.ralrofen.payment.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.extend.string
import com.ralrofen.payment.R

/** The plans page during the Bisexual Day promotion. */
@Route(path = "/payment/BisexualDayActivity")
class BisexualDayActivity : PaymentActivity() {
    override val title: String get() = string(R.string.pay_title_bisexual_day)
}
