/*
 * Builds the same route arguments as BlockOrReportChatArgs, but user_id is read from
 * fragment.userId instead of the loaded entity.
 */
package com.ralrofen.profile.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.libs.utils.json.JsonUtil

internal class ChatRouteArgs(private val fragment: ProfileFragment) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("user_id", fragment.userId)
        postcard.withBoolean("hide_block", (fragment.userEntity)?.isBlocked ?: false)
        postcard.withString("user_info", JsonUtil.toJson(fragment.userEntity))
        postcard.withBoolean("is_show_chats", true)
    }
}
