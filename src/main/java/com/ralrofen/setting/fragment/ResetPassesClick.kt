package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the reset passes route with no extras.
 */
object ResetPassesClick: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/reset_passes")
    }
}
