/*
 * Fills an ARouter postcard with string extras: the blog serialized as JSON and its contest id.
 * The contest id is read from item.contest when the action runs.
 */
package com.ralrofen.blog.ui.detail

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.libs.utils.json.JsonUtil

class EditPostcardAction(
    private val item: BlogEntity
) : (Postcard) -> Unit {
    override fun invoke(it: Postcard) {
        it.withString(
            "edit_help_fund",
            JsonUtil.toJson(item, BlogEntity::class.java)
        )
        it.withString(
            "/blog/help_fund_add",
            item.contest.contestId
        )
    }
}
