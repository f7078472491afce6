/*
 * Adapts the shared chat room screen to the female room: it resolves the group id from the socket
 * or a cached copy, asks the socket to join the room, pages history from the last loaded message
 * and keeps the money tip hidden. getGroupId also writes the room type and send type fields
 * inherited from the base class.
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

class ChatRoomFemaleFragment : ChatRoomCommonFragment() {

    /**
     * Computed once at construction; with no user, the null id becomes the text null in the key.
     */
    override var groupIdCacheKey: String =
        (UserManager.getInstance().user?.userId) + "_" + "chat_room_" + MessageRoomType.FEMALE.value

    /**
     * A null socket manager or an empty female group id both take the cached branch, which
     * defaults to an empty string.
     */
    override fun getGroupId(): String {
            setGroupRoomType(MessageRoomType.FEMALE.value)
            groupSendMessageType = MessageTypeEnum.SAY_TO_GROUP.value
            // Without a group id from the socket, fall back to the cached one
            return if (WsManager.getDefault()?.femaleGroupId.isNullOrEmpty()) {
                LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:$imGroupId")
                SharedPreferenceUtil.get(
                    groupIdCacheKey,
                    ""
                )
            } else {
                WsManager.getDefault()?.femaleGroupId ?: ""
            }
        }

    override fun joinGroup() {
        val message =
            "{\"type\":\"join_group\",\"group_type\":\"" + MessageRoomType.FEMALE.value + "\"}"
        WsManager.getDefault()?.sendMessage(message)
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        // With three loaded items the since value comes from dataList[2]; an empty list sends an
        // empty since, and the cast throws if the last item is of any other type.
        val historyId =
            if (dataList.isEmpty()) "" else ((dataList[dataList.size - 1]) as ViewModelWithFlag).item.historyId
        return ChatApiService.chat_api.getFemaleChatRoomHistoryMessages(
            since = historyId,
        )
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_female_chat_room
    }

    override fun initMoneyTip() {
        imgTipMoneyClose.click {
            llTipMoney.visible(false)
            SharedPreferenceUtil.put(
                "key_user_female_chatroom_tip_config_(user_id)", 1
            )
        }
    }

    override fun showMoneyTip() {
        llTipMoney.gone()
    }

}
