/*
 * Lets the user pick up to 20 messages from the male chat room's history to attach to a report. It
 * builds on a shared chat room fragment and supplies the group id, the join command, the paged
 * history request and a selection-aware adapter. The chosen history ids live in itemSelectList,
 * which is the same list object as the activity-scoped view model's history list, so changes made
 * here show up there as well. Done posts the selection and opens the report settings route, and
 * Cancel posts a close event and finishes the activity.
 */
package com.ralrofen.message.fragment

import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.common.event.ReportChatRoomMsgEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ReportChatRoomProviderMultiAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageRoomType
import com.ralrofen.message.msgenum.MessageTypeEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ReportChatRoomMaleViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import ok.WsManager

class ReportChatRoomMaleFragment : ChatRoomCommonFragment() {
    /**
     * Disabled here; onSuccess instead scrolls to currentShowPosition when it falls within the
     * loaded list.
     */
    override var needRequestSuccessScrollBottom = false


    var chatRoomId: String = ""
    override val layoutResId: Int
        get() = R.layout.fragment_report_chat_room_male

    private val tvCancel: TextView by bind(R.id.tvCancel)
    private val tvDone: TextView by bind(R.id.tvDone)

    private val reportChatRoomMaleViewModel: ReportChatRoomMaleViewModel by activityViewModels()

    var itemSelectList = mutableListOf<String>()

    /**
     * Combines the user id with the male room type value; if there is no user, the interpolation
     * yields a key starting with "null".
     */
    override var groupIdCacheKey: String =
        "${UserManager.getInstance().user?.userId}_chat_room_${MessageRoomType.MALE.value}"

    override fun initListView() {
        keepOriginTextSize(tvCancel, 16f)
        keepOriginTextSize(tvDone, 16f)

        // The group id must be resolved first because the Done handler sends chatRoomId to the
        // report screen.
        imGroupId = getGroupId()
        chatRoomId = imGroupId

        // The list is shared by reference, not copied, and the non-null assertion throws if the
        // view model's list was never set.
        itemSelectList = reportChatRoomMaleViewModel.selectItemHistoryList.value!!
        // Done starts disabled until at least one history id is selected.
        checkDoneBtn()

        tvCancel.click {
            EventBusHelper.post(CloseReportEvent())
            requireActivity().finish()
        }

        tvDone.click {
            // The event is posted before navigating, and the activity finishes only once the route
            // has arrived.
            EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))

            go("/setting/report_chatroom", onArrival = {
                requireActivity().finish()
            }) {
                this.withString("type_report", "13")
                this.withString("chatroom_ID", chatRoomId)
                this.withString(
                    "chatroom_title",
                    string(R.string.label_men_chat_room)
                )
                // The selection is copied because the route extra needs an ArrayList.
                this.withStringArrayList("itemSelectList", ArrayList(itemSelectList))
            }
        }

        rvList.addLinearItemDecoration(false, 24.dp2Px(), false, true)
    }

    override fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> {
        return ReportChatRoomProviderMultiAdapter().apply {
            // A selected row toggles off and its id is removed. An unselected row is added only
            // while fewer than 20 ids are held. For example, with 20 selected, tapping a new row
            // just shows the dialog, while tapping a selected row drops the count to 19.
            setOnItemClickListener { adapter, view, position ->
                if (itemSelectList.contains(dataList[position].item.historyId)) {
                    dataList[position].item.hasSelected = !dataList[position].item.hasSelected
                    if (!dataList[position].item.hasSelected) {
                        itemSelectList.remove(dataList[position].item.historyId)
                    }
                } else {
                    if (itemSelectList.size >= 20) {
                        CustomAlertDialog(
                            context = requireContext(),
                            content = "Chat records can not be more than 20.",
                            rightAction = {
                            },
                            rightText = "CONTINUE",
                        ).show()

                    } else {
                        dataList[position].item.hasSelected = !dataList[position].item.hasSelected
                        if (dataList[position].item.hasSelected) {
                            itemSelectList.add(dataList[position].item.historyId)
                        }
                    }
                }
                // The whole list is redrawn, then the Done button state is refreshed to match the
                // new selection count.
                adapter.notifyDataSetChanged()
                checkDoneBtn()
            }
        }
    }


    private fun checkDoneBtn() {
        if (itemSelectList.isEmpty()) {
            tvDone.isEnabled = false
            tvDone.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvDone.isEnabled = true
            tvDone.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
    }

    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.MALE.value)
        groupSendMessageType = MessageTypeEnum.SAY_TO_GROUP.value
        // The live id from WsManager is preferred; when it is null or empty, the id cached under
        // groupIdCacheKey is used, or an empty string if nothing is cached.
        if (WsManager.getDefault()?.getMaleGroupId().isNullOrEmpty()) {
            LogUtils.eTag("WsManager:", "getGroupId():${roomGroupType}:$imGroupId")
            // 直接从缓存拿
            return SharedPreferenceUtil.get(groupIdCacheKey, "")
        }
        return (WsManager.getDefault()?.getMaleGroupId() ?: "")
    }

    override fun joinGroup() {
        // The join command is a JSON string built by concatenation that carries only the room
        // type.
        val cmd =
            "{\"type\":\"join_group\",\"group_type\":\"" + MessageRoomType.MALE.value + "\"}"
        WsManager.getDefault()?.sendMessage(cmd)
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {

        // This is the paging cursor: the historyId of the last loaded item, or an empty string
        // when nothing is loaded yet.
        val lastMessageId: String = if (dataList.isEmpty()) "" else {
            dataList.last().item.historyId
        }
        return ChatApiService.chat_api.getMaleChatRoomHistoryMessages(latestMid = lastMessageId)
    }

    /**
     * Reapplies the selection flags to newly loaded items so that rows chosen earlier stay marked
     * after a reload.
     */
    override fun processSelData(it: List<ViewModelWithFlag>): List<ViewModelWithFlag> {
        val mutableList = it.toMutableList()
        mutableList.forEach { viewModelWithFlag ->
            if (itemSelectList.contains(viewModelWithFlag.item.historyId)) {
                viewModelWithFlag.item.hasSelected = true
            }
        }
        return super.processSelData(mutableList)
    }


    override fun onSuccess(
        list: List<ChatMessageViewEntity>,
        pageNum: Int
    ) {
        super.onSuccess(list, pageNum)
        checkDoneBtn()
        // Scrolls only when the position is between 1 and list.size - 1; for example, position 5
        // in 30 items is pinned to the top with zero offset.
        if(currentShowPosition>0 && currentShowPosition<list.size){
            (rvList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(currentShowPosition,0)
        }
    }
}
