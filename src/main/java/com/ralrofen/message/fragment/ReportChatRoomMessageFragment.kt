/*
 * Lets the user pick up to 20 chat-room history messages to report, then sends their historyIds on
 * to the report screen. initListView takes the selection list from an activity-scoped view model
 * and wires Cancel and Done. The adapter's item click changes that list, and processSelData and
 * onSuccess reapply it and the Done state each time a page loads. Each page request starts after
 * the last loaded historyId, and the room id comes from the socket manager or, failing that, a
 * cached preference.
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
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ReportChatRoomMessageViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable
import ok.WsManager

class ReportChatRoomMessageFragment : ChatRoomCommonFragment() {
    /**
     * Turned off so a loaded page is not scrolled to the bottom; onSuccess places the list itself.
     */
    override var needRequestSuccessScrollBottom: Boolean = false
    private val tvCancel by bind<TextView>(R.id.tvCancel)
    private val tvDone by bind<TextView>(R.id.tvDone)
    var chatRoomId = ""
    override fun getLayoutResId() = R.layout.fragment_report_chat_room_message
    private val reportChatRoomMessageViewModel by activityViewModels<ReportChatRoomMessageViewModel>()
    override fun initListView() {
        tvCancel.keepOriginTextSize(16f)
        tvDone.keepOriginTextSize(16f)
        imGroupId = getGroupId()
        chatRoomId = imGroupId
        // Keeps a reference to the view model's list, so picks made here land in that same list;
        // the value must already be set or the !! throws.
        itemSelectList = reportChatRoomMessageViewModel.selectItemHistoryList.value!!
        // Done starts disabled when nothing is preselected.
        checkDoneBtn()
        tvCancel.click {
            // Cancel posts CloseReportEvent before closing the activity.
            EventBusHelper.post(CloseReportEvent())
            requireActivity().finish()
        }
        tvDone.click {
            // The selection goes out both as an event and as an ArrayList copy in the route
            // extras; the activity only finishes once navigation arrives.
            EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))
            go("/setting/report_chatroom", onArrival = {
                requireActivity().finish()
            }, param = {
                withString("type_report", "13")
                withString("chatroom_ID", chatRoomId)
                withString("chatroom_title", string(R.string.label_chat_room))
                withStringArrayList("itemSelectList", ArrayList(itemSelectList))
            })
        }
        rvList.addLinearItemDecoration(false, 24.dp2Px(), false, true)
    }

    /**
     * HistoryIds of picked messages; clicks add a new id only while fewer than 20 are held.
     */
    private var itemSelectList = mutableListOf<String>()
    override fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> {

        return ReportChatRoomProviderMultiAdapter().apply {
            setOnItemClickListener { adapter, _, i ->
                if (itemSelectList.contains(dataList[i].item.historyId)) {
                    dataList[i].item.hasSelected = !dataList[i].item.hasSelected
                    if (dataList[i].item.hasSelected.not()) {
                        itemSelectList.remove(dataList[i].item.historyId)
                    }
                } else if (itemSelectList.size >= 20) {
                    CustomAlertDialog(
                        requireContext(),
                        content = "Chat records can not be more than 20.",
                        rightText = "CONTINUE",
                        rightAction = {}).show()
                } else {
                    dataList[i].item.hasSelected = !dataList[i].item.hasSelected
                    if (dataList[i].item.hasSelected) {
                        itemSelectList.add(dataList[i].item.historyId)
                    }
                }
                // The whole list is redrawn and Done rechecked after every click.
                adapter.notifyDataSetChanged()
                checkDoneBtn()
            }
        }
    }

    /**
     * Done is enabled and themed only while at least one id is held, grey otherwise.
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

    override fun processSelData(it: List<ViewModelWithFlag>): List<ViewModelWithFlag> {
        // Only the list is copied; flags are set on the same item objects the caller passed.
        val list = ArrayList(it)
        list.forEachIndexed { _, viewModelWithFlag ->
            if (itemSelectList.contains(viewModelWithFlag.item.historyId)) {
                viewModelWithFlag.item.hasSelected = true
            }
        }
        return super.processSelData(list)
    }

    override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        checkDoneBtn()
        // Restores the remembered row only when it is above 0 and inside the new list, e.g.
        // position 5 of 20 items is scrolled to the top.
        if (currentShowPosition>0 && currentShowPosition < list.size) {
            val man: LinearLayoutManager = rvList.layoutManager as LinearLayoutManager
            man.scrollToPositionWithOffset(currentShowPosition, 0)
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> {
        // Continue from the last loaded message, or from the newest when nothing is loaded yet
        val fistId = if (dataList.isEmpty()) ""
        else dataList.last().item.historyId
        return ChatApiService.chat_api.historyChatRoomMessages(startId = fistId)
    }

    override fun getGroupId(): String {
        LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:${WsManager.getDefault()?.groupId ?: ""}")
        // Falls back to the value cached under groupIdCacheKey when the socket manager is missing
        // or has no group id.
        if (WsManager.getDefault()?.groupId.isNullOrEmpty()) {
            LogUtils.eTag("WsManager:", "getGroupId():$roomGroupType:${SharedPreferenceUtil[groupIdCacheKey, ""]}")
            return SharedPreferenceUtil[groupIdCacheKey, ""].toString()
        }
        // Returns an empty id if the manager is gone by this point.
        return WsManager.getDefault()?.groupId ?: ""
    }
}
