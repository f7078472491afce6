/*
 * Postcard setup that passes the SHOW_GOLD_PARAM flag as true to the destination.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard

internal object ShowGoldPostcard : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withBoolean("SHOW_GOLD_PARAM", true)
    }
}
