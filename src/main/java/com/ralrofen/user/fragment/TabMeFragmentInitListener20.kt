package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.router.go

internal object TabMeFragmentInitListener20 : (View) -> Unit {
    override fun invoke(view: View) {
        // Opens the dating gallery route; no analytics event is logged here.
        go("/tabAppCenter/dating_gallery")
    }
}
