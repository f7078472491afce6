package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the feedback route with no extras.
 */
object FeedbackClick: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/feedback")
    }
}
