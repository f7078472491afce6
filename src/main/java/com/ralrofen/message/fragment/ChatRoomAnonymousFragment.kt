/*
 * Adapts the common chat room screen to the anonymous room. Looking up the group id sets the room
 * and send types, refreshes the anonymous name and avatar, and returns the socket's id or a cached
 * one. Joining goes over the websocket, and history is fetched from the server in pages. The input
 * hint and a dismissible tip banner depend on the anonymous name and a stored flag. Profile access
 * requests go through the chat API while a loading indicator shows.
 */
package com.ralrofen.message.fragment

import com.blankj.utilcode.util.LogUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanIntEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.GetAnonymousChatNameManger
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import ok.WsManager

class ChatRoomAnonymousFragment : ChatRoomCommonFragment() {

    override val layoutResId = R.layout.fragment_anonymous_chat_room

    /**
     * The key is scoped to the current user id and the anonymous room type. With no signed-in
     * user, the id part interpolates as "null".
     */
    override var groupIdCacheKey: String = "${UserManager.getInstance().user?.userId}_chat_room_${MessageRoomType.ANONYMOUS.value}"

    /**
     * Uses the socket's anonymous group id, falling back to the cached one when the socket has none.
     */
    override fun getGroupId(): String {
        // Room and send types are set on every lookup, before the id is returned, so later sends
        // target the anonymous group.
        setGroupRoomType(MessageRoomType.ANONYMOUS.value)
        setGroupSendMessageType(MessageTypeEnum.SAY_TO_ANONYMOUS_GROUP.value)
        // Name and avatar arrive through a callback, which may run after this method has returned.
        GetAnonymousChatNameManger.getInstance().getAnonymousInfo { name, avatar ->
            setChatRoomAnonymousName(name, avatar)
        }
        return if (WsManager.getDefault()?.anonymousGroupId.isNullOrEmpty()) {
            LogUtils.eTag("WsManager:", "getGroupId():${roomGroupType}:${imGroupId}")
            // Returns an empty string if nothing was cached.
            SharedPreferenceUtil.get(groupIdCacheKey, "")
        } else {
            WsManager.getDefault()?.anonymousGroupId ?: ""
        }
    }

    override fun initInputHint() {
        val anonymousName = GetAnonymousChatNameManger.getInstance().anonymousName
        // The hint changes only when the anonymous name differs from the real username; otherwise
        // the existing hint stays.
        if (anonymousName != UserManager.getInstance().user?.username) {
            etInput.hint = getInputHint(anonymousName)
        }
        goProfile = false
    }

    override fun joinGroup() {
        // Only the group type is sent, with no group id.
        val msg = "{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.ANONYMOUS.value}\"}"
        WsManager.getDefault()?.sendMessage(msg)
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        // Paging cursor: empty on first load, otherwise the historyId of the last loaded item. The
        // cast requires every list item to be a ViewModelWithFlag.
        val historyId = if (dataList.isEmpty()) "" else (dataList.last() as ViewModelWithFlag).item.historyId
        return ChatApiService.chat_api.getAnonymousChatRoomHistoryMessages(historyId = historyId)
    }

    override fun requestAccessProfile(profId: String, anonymousName: String, requestSuccess: (() -> Unit)?) {
        AnalysisHelper.logEvent("anonymous_chat_apply_view_profile_all")
        ChatApiService.chat_api.requestAccessProfile(profId, anonymousName)
            .compose(RxUtil.ioMain<BooleanIntEntity>())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanIntEntity>(
                onSuccess = {
                    if (it.result == 1) {
                        // Only a result of 1 shows the toast and runs the callback. Other results
                        // and errors produce no visible response.
                        ToastUtils.textToast("REQUEST SENT.", level = ToastUtils.TOAST_LEVEL_SUCCESS)
                        requestSuccess?.invoke()
                    }
                },
                onError = {},
                onComplete = {}
            ))
    }

    override fun getInputHint(name: String?): String {
        // Any non-empty name gets the fixed uppercase anonymous tip, not the name itself. A null
        // or empty name falls back to the parent hint.
        return if (name.isNullOrEmpty()) super.getInputHint(name) else string(R.string.label_anonymous_input_tip).uppercase()
    }

    override fun initMoneyTip() {
        imgTipMoneyClose.click {
            llTipMoney.visible(false)
            // Storing 1 under this literal key keeps the banner hidden; showMoneyTip reads the
            // same key.
            SharedPreferenceUtil.put("key_user_anonymous_tip_config_(user_id)", 1)
        }
    }

    override fun showMoneyTip() {
        // The stored value is read as a Number, so the 1 written by the close handler compares as
        // 1. An absent key defaults to 0, which shows the tip.
        if ((SharedPreferenceUtil.get("key_user_anonymous_tip_config_(user_id)", 0) as Number).toInt() == 0) {
            tvMoneyTip.text = getString(R.string.tip_anonymous_name)
            llTipMoney.visible()

        } else {
            llTipMoney.gone()
        }
    }
}
