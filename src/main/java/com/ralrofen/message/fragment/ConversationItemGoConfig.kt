package com.ralrofen.message.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.ChatUsersListEntity

private class ConversationItemGoConfig(
  private val chatUserBean: ChatUsersListEntity,
) : (Postcard) -> Unit {
  override fun invoke(postcard: Postcard) {
    // Passes the conversation as JSON plus a fixed tag naming where it was opened.
    postcard.withString(
      "chat_user_item_data_key",
      JsonUtil.toJson(chatUserBean)
    )
    postcard.withString(
      "chat_user_open_from",
      "Message_List"
    )
  }
}
