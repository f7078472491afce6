/*
 * Click handler that navigates to the ID verification route and ignores the clicked view.
 */
package com.ralrofen.profile.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * 点击验证身份
 */
object VerifyIdClickHandler : (View) -> Unit {
    override fun invoke(it: View) {
        go(
            "/user/verifyId"
        )
    }
}
