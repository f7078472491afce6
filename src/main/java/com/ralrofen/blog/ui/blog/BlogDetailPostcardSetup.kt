/*
 * Fills the router postcard for the blog detail route. It adds the blog id, the whole entity
 * serialized to JSON, whether to show the keyboard, and the fragment's hasOtherBlog flag.
 */
package com.ralrofen.blog.ui.blog

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.libs.utils.json.JsonUtil

internal class BlogDetailPostcardSetup(
    private val item: BlogEntity,
    private val showKeyBoard: Boolean,
    private val fragment: BlogFragment
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("key_blog_id", item.blogId)
        postcard.withString("key_blog_entity", JsonUtil.toJson(item))
        postcard.withBoolean("key_show_keyboard", showKeyBoard)
        postcard.withBoolean("key_has_other_blog", fragment.hasOtherBlog)
    }
}
