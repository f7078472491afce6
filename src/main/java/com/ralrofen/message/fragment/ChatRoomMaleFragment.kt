/*
 * Runs the male chat room on the shared chat-room fragment. Its group id comes from the socket
 * manager, falling back to the id cached under groupIdCacheKey. The join message and the history
 * request carry no group id. The money tip is kept hidden, and closing it saves a flag to
 * preferences.
 */
package com.ralrofen.message.fragment

import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import ok.WsManager

/**
 * 男人聊天室
 */

class ChatRoomMaleFragment : ChatRoomCommonFragment() {

    override var groupIdCacheKey =
        "${UserManager.instance.user?.userId}_chat_room_${MessageRoomType.MALE.value}"

    /**
     * Every call also sets the room type to MALE and the send type to SAY_TO_GROUP. When the
     * socket manager has no male id, the log prints the current imGroupId before the cached value
     * is returned, with an empty string if nothing was cached.
     */
    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.MALE.value)
        setGroupSendMessageType(MessageTypeEnum.SAY_TO_GROUP.value)
        return if (WsManager.getDefault()?.getMaleGroupId().isNullOrEmpty()) {
            LogUtils.eTag("WsManager:", "getGroupId():${this.roomGroupType}:${imGroupId}")
            // fall back to the last cached group id
            SharedPreferenceUtil.get(groupIdCacheKey, "")
        } else {
            WsManager.getDefault()?.getMaleGroupId() ?: ""
        }
    }

    override fun joinGroup() {
        WsManager.getDefault()
            ?.sendMessage("{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.MALE.value}\"}")
    }


    /**
     * An empty list sends an empty latestMid, otherwise the last item's historyId; the cast
     * requires every item to be a ViewModelWithFlag.
     */
    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        val latestMid =
            if (dataList.isEmpty()) "" else (dataList.last() as ViewModelWithFlag).item.historyId
        return ChatApiService.chat_api.getMaleChatRoomHistoryMessages(latestMid = latestMid)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_male_chat_room
    }

    override fun initMoneyTip() {
        imgTipMoneyClose.click {
            llTipMoney.visible(false)
            SharedPreferenceUtil.put("key_user_man_chatroom_tip_config_(user_id)", 1)
        }
    }

    /**
     * Hides the tip whenever the base class asks to show it.
     */
    override fun showMoneyTip() {
        llTipMoney.gone()
    }

}
