/*
 * Fills the Postcard for the chat's photo and sticker viewer. It passes the full list as JSON, the
 * tapped item's position, the user as JSON and fixed values for source, report button and page
 * finishing.
 */
package com.ralrofen.message.fragment.merge

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.ChatMessageViewEntity

class PhotoStickerOpenParams(
    private val helper: ConversationAdapterHelper, private val message: ChatMessageViewEntity
) : (Postcard) -> Unit {

    override fun invoke(postcard: Postcard) {
        postcard.withString("photos", JsonUtil.toJson(helper.chatMerge.photoStickerList))
        // The position is looked up by messageId, or by historyId when webSocketData is null. A
        // key that is not in the list gives indexOf's -1.
        postcard.withInt("index", helper.chatMerge.photoStickerDataSource.indexOf(message.webSocketData?.messageId ?: message.historyId))
        postcard.withString("OPEN_FROM", "OPEN_FROM_chat")
        postcard.withBoolean("IS_SHOW_REPORT", false)
        postcard.withString("user_entity", JsonUtil.toJson(helper.userEntity))
        postcard.withBoolean("IS_BLOCK_FINISH_PAGE", true)
        postcard.withString("PARAM_USER_ID", helper.extraUserData?.userId)
    }
}
