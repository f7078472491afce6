package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.router.go

internal object TabMeFragmentInitListener4 : (View) -> Unit {
    override fun invoke(view: View) {
        // Opens photo management without the upload-photo event that TabMeFragmentInitListener12
        // logs.
        go("/user/managePhoto")
    }
}
