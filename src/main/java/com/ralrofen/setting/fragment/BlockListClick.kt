/*
 * Navigates to the "/setting/block_list" route when the clicked view invokes this object, passing
 * BlockListCallback as the router callback.
 */
package com.ralrofen.setting.fragment

import android.view.View

import com.ralrofen.common.router.go

object BlockListClick : Function1<View, Unit> {

    override fun invoke(it: View) {
        go("/setting/block_list", callback = BlockListCallback)
    }
}
