/*
 * Passes a tag's id and descr as extras to the hashtag blog route.
 */
package com.ralrofen.blog.ui.detail

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.TagEntity

internal class TagRouteAction(
    private val tag : TagEntity
) : (Postcard) -> Unit {
    override fun invoke(p1: Postcard) {
        p1.run {
            // The qualified receiver makes tag mean this class's property rather than any tag
            // member of the Postcard receiver inside run.
            withString("blog/hashTagBlog/id", this@TagRouteAction.tag.id)
            withString("blog/hashTagBlog/title", this@TagRouteAction.tag.descr)
        }
    }

}
