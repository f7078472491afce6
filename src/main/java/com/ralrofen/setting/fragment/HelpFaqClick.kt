package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the help FAQ route with no extras.
 */
object HelpFaqClick: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/help_fqa")
    }
}
