/*
 * Router parameter callback that puts jumpPage 2 into the Postcard.
 */
package com.ralrofen.setting.fragment

import com.alibaba.android.arouter.facade.Postcard

object BlockListJumpPage2Postcard: (Postcard) -> Unit {
    override fun invoke(p: Postcard) {
        p.withInt("jumpPage", 2)
    }
}
