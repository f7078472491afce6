/*
 * Postcard filler that only sets photo_type to 1 for the opened page.
 */
package com.ralrofen.message.fragment.merge

import com.alibaba.android.arouter.facade.Postcard

object PhotoTypeOneParams : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withInt("photo_type", 1)
    }
}
