/*
 * A chat-room screen for the anonymous room, used to pick up to 20 history messages for a report.
 * Paged history comes from createRequest, and each page is passed through processSelData so items
 * already in itemSelectList show as selected. Item taps change both the item's hasSelected flag
 * and itemSelectList, and every change ends with checkDoneBtn. Done posts the selection, opens the
 * report screen with it and finishes the activity, while Cancel posts a close event and finishes
 * at once.
 */
package com.ralrofen.message.fragment

import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanIntEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.common.event.ReportChatRoomMsgEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.GetAnonymousChatNameManger
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ReportChatRoomProviderMultiAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ReportChatRoomAnonymousViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import ok.WsManager

/**
 * itemSelectList holds the historyId of each chosen message and is the only source for both the
 * Done button state and the report arguments.
 */
class ReportChatRoomAnonymousFragment : ChatRoomCommonFragment() {
    override var needRequestSuccessScrollBottom: Boolean = false
    var chatRoomId: String = ""
    private val tvCancel by bind<TextView>(R.id.tvCancel)
    private val tvDone by bind<TextView>(R.id.tvDone)
    private val reportChatRoomAnonymousViewModel by activityViewModels<ReportChatRoomAnonymousViewModel>()
    var itemSelectList = mutableListOf<String>()
    override fun getLayoutResId(): Int {
        return R.layout.fragment_report_chat_room_anonymous
    }

    override fun initListView() {
        tvCancel.keepOriginTextSize(16f)
        tvDone.keepOriginTextSize(16f)
        imGroupId = getGroupId()
        chatRoomId = imGroupId
        // The starting selection is read from the activity-scoped view model, and !! throws if
        // that value is still null.
        itemSelectList = reportChatRoomAnonymousViewModel.selectItemHistoryList.value!!
        checkDoneBtn()
        tvCancel.click {
            EventBusHelper.post(CloseReportEvent())
            requireActivity().finish()
        }
        tvDone.click {
            EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))
            // The activity is finished only in onArrival, so it stays open if the route is never
            // reached. The list is copied into an ArrayList because the extra needs that type.
            go("/setting/report_chatroom", onArrival = {
                requireActivity().finish()
            }) {
                withString("type_report", "13")
                withString("chatroom_ID", chatRoomId)
                withString("chatroom_title", string(R.string.label_anonymous_chat_room))
                withStringArrayList("itemSelectList", ArrayList(itemSelectList))
            }
        }
        rvList.addLinearItemDecoration(
            normalDivider = false,
            dividerSize = 24.dp2Px(),
            firstLastDivider = false,
            lastDivider = true
        )
    }

    override fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> {
        val reportChatRoomProviderMultiAdapter = ReportChatRoomProviderMultiAdapter().apply {
            // An id already in the list toggles its flag and is removed once the flag is false. A
            // new id is added only while fewer than 20 are chosen. At 20, a dialog is shown and
            // nothing changes.
            setOnItemClickListener { adapter, view, position ->
                if (itemSelectList.contains(dataList[position].item.historyId)) {
                    dataList[position].item.hasSelected = !dataList[position].item.hasSelected
                    if (!dataList[position].item.hasSelected) {
                        itemSelectList.remove(dataList[position].item.historyId)
                    }
                } else {
                    if (itemSelectList.size >= 20) {
                        // 提示选择
                        CustomAlertDialog(
                            requireContext(),
                            content = "Chat records can not be more than 20.",
                            rightText = "CONTINUE",
                            rightAction = {
                            }
                        ).show()
                    } else {
                        dataList[position].item.hasSelected = !dataList[position].item.hasSelected
                        if (dataList[position].item.hasSelected) {
                            itemSelectList.add(dataList[position].item.historyId)
                        }
                    }
                }
                // The whole list is redrawn so each row shows its current hasSelected flag, and
                // then the Done button is rechecked against the new count.
                adapter.notifyDataSetChanged()
                checkDoneBtn()
            }
        }
        return reportChatRoomProviderMultiAdapter
    }

    /**
     * An empty selection disables Done and greys its text. One or more ids enable it with the
     * theme colour.
     */
    private fun checkDoneBtn() {
        if (itemSelectList.isEmpty()) {
            tvDone.isEnabled = false
            tvDone.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvDone.isEnabled = true
            tvDone.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
    }

    /**
     * Paging is by cursor. The first request sends an empty historyId, and each later request
     * sends the historyId of the last loaded item. For example, after loading items up to id X,
     * the next page is asked for from X.
     */
    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        return ChatApiService.chat_api.getAnonymousChatRoomHistoryMessages(
            historyId = if (dataList.isEmpty()) {
                ""
            } else {
                dataList.last().item.historyId
            }
        )
    }

    /**
     * Only a result of 1 counts as sent. It shows the success toast and runs the optional
     * callback, while other results stay silent. Work runs through RxUtil.ioMain with a loading
     * indicator.
     */
    override fun requestAccessProfile(profId: String, anonymousName: String, requestSuccess: (() -> Unit)?) {
        AnalysisHelper.logEvent("anonymous_chat_apply_view_profile_all")
        ChatApiService.chat_api.requestAccessProfile(profId, anonymousName)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanIntEntity>(onSuccess = {
                if (it.result == 1) {
                    ToastUtils.textToast("REQUEST SENT.", level = ToastUtils.TOAST_LEVEL_SUCCESS)
                    requestSuccess?.invoke()
                }
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
            }))
    }

    /**
     * Besides returning the id, this sets the room type and outgoing message type and starts the
     * anonymous name and picture lookup. When the socket manager is missing or has no anonymous
     * group id, the id is read from the preference cached under groupIdCacheKey, with an empty
     * string as the default.
     */
    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.ANONYMOUS.value)
        groupSendMessageType = MessageTypeEnum.SAY_TO_ANONYMOUS_GROUP.value
        GetAnonymousChatNameManger.getInstance().getAnonymousInfo { name, pictureUrl ->
            setChatRoomAnonymousName(name, pictureUrl)
        }
        if (WsManager.getDefault()?.getAnonymousGroupId()
                .isNullOrEmpty()
        ) {
            LogUtils.eTag(
                "WsManager:",
                "getGroupId():$roomGroupType:$imGroupId"
            )
            return SharedPreferenceUtil.get(groupIdCacheKey, "")
        }
        return WsManager.getDefault()
            ?.getAnonymousGroupId() ?: ""
    }

    /**
     * Sends a raw JSON text frame asking to join the anonymous group type. Nothing is sent if
     * there is no default WsManager.
     */
    override fun joinGroup() {
        WsManager.getDefault()?.sendMessage(
            "{\"type\":\"join_group\"," +
                    "\"group_type\":\"${MessageRoomType.ANONYMOUS.value}\"}"
        )
    }

    /**
     * The key joins the user id with the anonymous room type value, so each user gets a separate
     * cached group id.
     */
    override var groupIdCacheKey: String =
        "${UserManager.getInstance().user?.userId}_chat_room_${MessageRoomType.ANONYMOUS.value}"

    /**
     * The hint is replaced only when the anonymous name differs from the username. goProfile is
     * cleared in every case.
     */
    override fun initInputHint() {
        if (GetAnonymousChatNameManger.getInstance()
                .anonymousName != UserManager.getInstance().user?.username
        ) {
            etInput.hint =
                getInputHint(GetAnonymousChatNameManger.getInstance().anonymousName)
        }
        goProfile = false
    }

    /**
     * A null or empty name falls back to the base hint. Otherwise a fixed tip string is returned,
     * and the name itself is not used.
     */
    override fun getInputHint(name: String?): String {
        if (name.isNullOrEmpty()) {
            return super.getInputHint(name)
        }
        return getString(R.string.label_anonymous_input_tip)
    }

    /**
     * Items are marked but never unmarked here, so a flag already true stays true even when its id
     * is not in itemSelectList.
     */
    override fun processSelData(it: List<ViewModelWithFlag>): List<ViewModelWithFlag> {
        val list = ArrayList(it)
        list.forEachIndexed { index, viewModelWithFlag ->
            if (itemSelectList.contains(viewModelWithFlag.item.historyId))
                viewModelWithFlag.item.hasSelected = true
        }
        return super.processSelData(list)
    }

    override fun onSuccess(
        list: List<ChatMessageViewEntity>,
        pageNum: Int
    ) {
        super.onSuccess(list, pageNum)
        // This rechecks Done once the new page has been applied. The saved position is restored
        // only when it is above 0 and below the page size. For example, with currentShowPosition 5
        // and 30 items, row 5 is scrolled to the top with offset 0.
        checkDoneBtn()
        if (currentShowPosition > 0
            && currentShowPosition < list.size
        ) {
            (rvList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                currentShowPosition,
                0
            )
        }
    }
}
