/*
 * Fills the router postcard for editing, with the blog entity serialized to JSON and the entity's
 * contest id.
 */
package com.ralrofen.blog.ui.blog

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.libs.utils.json.JsonUtil

internal class EditPostcardSetup(
    private val item: BlogEntity
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("edit_help_fund", JsonUtil.toJson(item, BlogEntity::class.java))
        postcard.withString("/blog/help_fund_add", item.contest.contestId)
    }
}
