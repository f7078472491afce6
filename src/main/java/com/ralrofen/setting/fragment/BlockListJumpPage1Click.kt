package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the block list route with jumpPage 1.
 */
object BlockListJumpPage1Click: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/block_list", param = BlockListJumpPage1Postcard)
    }
}
