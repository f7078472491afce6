/*
 * Puts the chat room's id and name into an ARouter Postcard so the opened page knows which group
 * to show.
 */
package com.ralrofen.message.fragment.merge

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.ChatRoomInviteInfo

class ChatRoomInviteParams(
    private val chatRoomInviteInfo: ChatRoomInviteInfo
) : (Postcard) -> Unit {

    override fun invoke(postcard: Postcard) {
        postcard.withString("CHAT_ROOM_GROUP_ID", chatRoomInviteInfo.id)
        // Leading and trailing whitespace is trimmed from the name before it becomes the title.
        postcard.withString("CHAT_ROOM_GROUP_TITLE", chatRoomInviteInfo.name.trim())
    }
}
