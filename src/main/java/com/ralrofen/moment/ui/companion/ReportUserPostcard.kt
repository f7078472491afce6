/*
 * Fills a report-user navigation postcard with the target user id, a fixed report type string and
 * the current companion's id.
 */
package com.ralrofen.moment.ui.companion

import com.alibaba.android.arouter.facade.Postcard

class ReportUserPostcard(private val it: String?, private val companionCommentActivity: CompanionCommentActivity) :
    (Postcard) -> Unit {
    override fun invoke(p1: Postcard) {
        p1.withString("user_id", it)
        p1.withString("type_report", "11")
        p1.withString("companion_id", companionCommentActivity.id)
    }

}
