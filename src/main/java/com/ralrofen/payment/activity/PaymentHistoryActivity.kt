/*
 * Hosts PaymentHistoryFragment in the container of a shared layout, below a back arrow and a
 * payment-history title.
 */
package com.ralrofen.payment.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.payment.R
import com.ralrofen.setting.fragment.PaymentHistoryFragment

/** Hosts the settings' payment history (and its cancel-subscription link). */
@Route(path = "/setting/payment_history_list")
class PaymentHistoryActivity : BaseActivity() {
    override val layoutId: Int
        get() = R.layout.activity_reverse_match

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.pay_payment_history), com.ralrofen.common.R.color.text_theme)
        // If the fragment manager has already restored a fragment after the activity was
        // recreated, this check stops a second one being added on top.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, PaymentHistoryFragment()).commit()
        }
    }
}
