package com.ralrofen.common.router

import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.libs.utils.json.JsonUtil

/** Opens the chat with this user; [source] names the page it was opened from. */
fun ListUserEntity.goChat(source: String = "") {
    val user = this
    go("/message/messageChat") {
        withString("chat_user_item_data_key", JsonUtil.toJson(user))
        withString("chat_user_open_from", source)
    }
}
