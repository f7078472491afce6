package com.ralrofen.module_center.joke

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.TimeLineEntity

/**
 * @desc 举报用户
 */
class ReportPostcardConfig(private val item: TimeLineEntity) : (Postcard) -> Unit {
    override fun invoke(this_: Postcard) {
        // The report targets the moment's author, passed under the "user_id" key.
        this_.withString("user_id", item.userId)
    }
}
