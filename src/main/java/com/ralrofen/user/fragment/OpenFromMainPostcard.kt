/*
 * Postcard setup that marks the destination as opened from the main screen.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard

internal object OpenFromMainPostcard : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("KEY_OPEN_FROM", "KEY_OPEN_FROM_MAIN")
    }
}
