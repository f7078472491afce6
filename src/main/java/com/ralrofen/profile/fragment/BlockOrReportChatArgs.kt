/*
 * Fills a route Postcard from the fragment's userEntity as it stands when navigation runs, not
 * when this object is built.
 */
package com.ralrofen.profile.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.libs.utils.json.JsonUtil

internal class BlockOrReportChatArgs(private val fragment: ProfileFragment) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("user_id", fragment.userEntity?.userId)
        // A null userEntity gives false here and a null user_id.
        postcard.withBoolean("hide_block", fragment.userEntity?.isBlocked ?: false)
        postcard.withString("user_info", JsonUtil.toJson(fragment.userEntity))
        postcard.withBoolean("is_show_chats", true)
    }
}
