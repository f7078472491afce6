/*
 * Configures an ARouter postcard for reporting, passing the comment author's id as the user_id
 * extra.
 */
package com.ralrofen.module_center.joke

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.TimeLineCommentEntity

/**
 * @desc 举报评论用户
 */
class ReportCommentPostcardConfig(private val item: TimeLineCommentEntity) : (Postcard) -> Unit {
    override fun invoke(this_: Postcard) {
        this_.withString("user_id", item.userId)
    }
}
