package com.ralrofen.module_center.morestory

import com.alibaba.android.arouter.facade.Postcard

internal class ReportCommentLambda(private val userId: String) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        // Adds userId to the ARouter postcard as the "user_id" string extra.
        postcard.withString("user_id", userId)
    }
}
