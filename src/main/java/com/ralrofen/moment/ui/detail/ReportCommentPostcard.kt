package com.ralrofen.moment.ui.detail

import com.alibaba.android.arouter.facade.Postcard

class ReportCommentPostcard(private val userId: String): (Postcard) -> Unit {
    override fun invoke(it: Postcard) {
        // Puts userId into the postcard extras under the key user_id.
        it.withString("user_id", userId)
    }
}
