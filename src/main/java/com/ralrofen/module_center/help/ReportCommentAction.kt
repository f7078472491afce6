/*
 * Fills an ARouter Postcard for reporting a comment by attaching the comment's userId under the
 * user_id key.
 */
package com.ralrofen.module_center.help

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.HelpCenterCommentsEntity

class ReportCommentAction(
    private val item: HelpCenterCommentsEntity
) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("user_id", item.userId)
    }
}
