/*
 * Marks a router postcard as opened from the blog screen via key_open_from.
 */
package com.ralrofen.blog.ui.blog

import com.alibaba.android.arouter.facade.Postcard

internal object BlogSettingPostcardSetup : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("key_open_from", "from_blog")
    }
}
