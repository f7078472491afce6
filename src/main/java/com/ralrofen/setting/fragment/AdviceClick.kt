package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the advice route with no extras.
 */
object AdviceClick: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/advice")
    }
}
