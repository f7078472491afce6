/*
 * Router parameter callback that puts jumpPage 1 into the Postcard.
 */
package com.ralrofen.setting.fragment

import com.alibaba.android.arouter.facade.Postcard

object BlockListJumpPage1Postcard: (Postcard) -> Unit {
    override fun invoke(p: Postcard) {
        p.withInt("jumpPage", 1)
    }
}
