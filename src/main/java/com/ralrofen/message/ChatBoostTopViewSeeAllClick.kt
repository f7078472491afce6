package com.ralrofen.message

import android.view.View
import com.ralrofen.common.router.go

/** "See all" above the Messages list: the boost results. */
object ChatBoostTopViewSeeAllClick : (View) -> Unit {
    override fun invoke(view: View) {
        go("/user/boostRecord")
    }
}
