package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the payment history list route with no extras.
 */
object PaymentHistoryClick: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/payment_history_list")
    }
}
