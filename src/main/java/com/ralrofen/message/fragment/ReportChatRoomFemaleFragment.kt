/*
 * Lets the user pick up to 20 messages from the female chat room history and pass their historyIds
 * on to a report screen. It builds on ChatRoomCommonFragment's list loading. It resolves the group
 * id, requests history pages that follow the last loaded historyId, marks rows already chosen
 * before the base class processes them, and refreshes the Done button after each load. The
 * selection list comes from an activity-scoped view model, so initListView must run before any
 * clicks. Cancel and Done both post an event bus message. Cancel closes the activity, and Done
 * opens the report settings route.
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
import com.ralrofen.message.viewmodel.ReportChatRoomFemaleViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import ok.WsManager

class ReportChatRoomFemaleFragment : ChatRoomCommonFragment() {
    /**
     * Turned off so that onSuccess can restore currentShowPosition instead of jumping to the
     * newest message.
     */
    override var needRequestSuccessScrollBottom = false
    var chatRoomId = ""
    private val tvCancel by bind<TextView>(R.id.tvCancel)
    private val tvDone by bind<TextView>(R.id.tvDone)
    private val reportChatRoomFemaleViewModel by activityViewModels<ReportChatRoomFemaleViewModel>()
    /**
     * historyIds in the order they were tapped; the click listener keeps it at 20 or fewer.
     */
    var itemSelectList = mutableListOf<String>()

    /**
     * The key is per user, because the nullable userId is joined to the room type; a null id gives
     * the text "null" as its prefix.
     */
    override var groupIdCacheKey: String
        = UserManager.getInstance().user?.userId + "_chat_room_" + MessageRoomType.FEMALE.value

    override fun getLayoutResId(): Int = R.layout.fragment_report_chat_room_female

    override fun initListView() {
        tvCancel.keepOriginTextSize(16.0f)
        tvDone.keepOriginTextSize(16.0f)
        imGroupId = getGroupId()
        chatRoomId = imGroupId
        // Throws if the view model has no list yet.
        itemSelectList = reportChatRoomFemaleViewModel.selectItemHistoryList.value!!
        // Sets Done's state before any tap, since the list may start empty or come preloaded.
        checkDoneBtn()
        tvCancel.click {
            EventBusHelper.post(CloseReportEvent())
            requireActivity().finish()
        }
        tvDone.click {
            // The event goes out before navigation, so listeners see the final selection.
            EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))
            go("/setting/report_chatroom", null,
                {
                    requireActivity().finish()
                },
                {
                    withString("type_report", "13")
                    withString("chatroom_ID", chatRoomId)
                    withString("chatroom_title", string(R.string.label_laddies_chat_room))
                    // Passed as a new ArrayList, because the extra needs that type.
                    withStringArrayList("itemSelectList", ArrayList(itemSelectList))
                }
            )
        }

        rvList.addLinearItemDecoration(false, 24.dp2Px(), false, true)

    }

    override fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> {
        val localAdapter = ReportChatRoomProviderMultiAdapter()
        // Three cases. An id that is already listed toggles its row and is removed only when the
        // row ends up unselected. At 20 ids, tapping a new row only shows the dialog, so a 21st
        // item is never added. Otherwise the row toggles and is added when it becomes selected.
        localAdapter.setOnItemClickListener { rvAdapter, view, position ->
            if ((itemSelectList).contains(dataList[position].item.historyId)){
                dataList[position].item.hasSelected = !dataList[position].item.hasSelected
                if (!dataList[position].item.hasSelected){
                    (itemSelectList).remove(dataList[position].item.historyId)
                }

            }else if ((itemSelectList).size >= 20){
                CustomAlertDialog(requireContext(), "", "Chat records can not be more than 20.", "CONTINUE").show()
            }else{
                dataList[position].item.hasSelected = !dataList[position].item.hasSelected
                if (dataList[position].item.hasSelected){
                    itemSelectList.add(dataList[position].item.historyId)
                }
            }
            // Redraws every row, because only the item flag changed and no position is tracked.
            rvAdapter.notifyDataSetChanged()
            checkDoneBtn()
        }
        return localAdapter
    }

    private fun checkDoneBtn() {
        // An empty selection disables Done and greys it out; any selection enables it in the theme
        // colour.
        if (itemSelectList.isEmpty()){
            tvDone.isEnabled = false
            tvDone.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        }else{
            tvDone.isEnabled = true
            tvDone.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
    }

    override fun getGroupId(): String {
        setGroupRoomType(MessageRoomType.FEMALE.value)
        groupSendMessageType = MessageTypeEnum.SAY_TO_GROUP.value
        // Fall back to the cached group id when the socket has none yet
        return if (WsManager.getDefault()?.femaleGroupId.isNullOrEmpty()) {
            LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:${imGroupId}")
            SharedPreferenceUtil.get(groupIdCacheKey, "")
        } else WsManager.getDefault()?.femaleGroupId ?: ""
    }

    override fun joinGroup() {
        // 进群流程
        val joinGroup =
            "{\"type\":\"join_group\",\"group_type\":\"${MessageRoomType.FEMALE.value}\"}"
        // Joins over the socket; nothing here waits for a reply.
        WsManager.getDefault()?.sendMessage(joinGroup)
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        return ChatApiService.chat_api.getFemaleChatRoomHistoryMessages(
            since = if (dataList.isEmpty()) "" else dataList.last().item.historyId,
        )
    }

    override fun processSelData(it: List<ViewModelWithFlag>): List<ViewModelWithFlag> {
        val dateList = mutableListOf<ViewModelWithFlag>()
        // Copies only the list, so hasSelected changes reach the same item objects the caller
        // holds.
        dateList.addAll(it)
        dateList.forEach {
            if (itemSelectList.contains(it.item.historyId))
                it.item.hasSelected = true
        }
        return super.processSelData(dateList)
    }

    override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        checkDoneBtn()
        // Restores the position only when it lies inside the page just loaded; for example,
        // position 5 with 3 items does not scroll.
        if (currentShowPosition > 0 && currentShowPosition < list.size) {
            (rvList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(currentShowPosition, 0)
        }
    }
}
