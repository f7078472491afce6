package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the block list route with jumpPage 0.
 */
object BlockListJumpPage0Click: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/block_list", param = BlockListJumpPage0Postcard)
    }
}
