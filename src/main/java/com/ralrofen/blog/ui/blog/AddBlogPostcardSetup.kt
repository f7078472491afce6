/*
 * Fills a router postcard with the fragment's hashtag id for the add-blog route.
 */
package com.ralrofen.blog.ui.blog

import com.alibaba.android.arouter.facade.Postcard

internal class AddBlogPostcardSetup(
    private val fragment: BlogFragment,
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("blog/hashTagBlog/id", fragment.hashTagId)
    }
}
