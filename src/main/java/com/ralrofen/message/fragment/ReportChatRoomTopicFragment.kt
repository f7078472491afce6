/*
 * Shows a chat room's message history as a selectable list, so the user can pick up to 20 messages
 * to report. The selected history ids live in a list held by the activity-scoped view model, and
 * this fragment mutates that list directly. Item clicks toggle selection and refresh the Done
 * button. Done posts the selection and opens the report screen; Cancel posts a close event and
 * finishes the activity. Each page request passes the last loaded item's history id as the cursor.
 */
package com.ralrofen.message.fragment

import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.common.event.ReportChatRoomMsgEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.adapter.ReportChatRoomProviderMultiAdapter
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.viewmodel.ReportChatRoomTopicViewModel
import com.ralrofen.message.viewmodel.ViewModelWithFlag
import io.reactivex.Flowable

class ReportChatRoomTopicFragment : ChatRoomCommonFragment() {
    override var needRequestSuccessScrollBottom = false
    override fun getLayoutResId() = R.layout.fragment_report_chat_room_topic
    /**
     * Scoped to the host activity, so the selection survives this fragment and is visible to
     * anything else using the same activity's view model.
     */
    private val reportChatRoomTopicViewModel: ReportChatRoomTopicViewModel by activityViewModels()
    private val tvCancel: TextView by bind(R.id.tvCancel)
    private val tvDone: TextView by bind(R.id.tvDone)
    private val tvCharRoomName: TextView by bind(R.id.tvRoomTitle)

    var itemSelectList: MutableList<String> = mutableListOf()
    var chatRoomTitle = ""
    var chatRoomId: String = ""

    override fun initListView() {
        tvCancel.keepOriginTextSize(16f)
        tvDone.keepOriginTextSize(16f)
        chatRoomTitle = arguments?.getString("chatroom_title") ?: ""
        chatRoomId = arguments?.getString("GROUP_ID") ?: ""
        imGroupId = chatRoomId
        // Takes the view model's list object itself, not a copy, so every add and remove below
        // updates the shared selection; throws if the value was never set.
        itemSelectList = reportChatRoomTopicViewModel.selectItemHistoryList.value!!
        // Runs before any data loads so restored selections enable Done straight away.
        checkDoneBtn()
        tvCancel.click {
            EventBusHelper.post(CloseReportEvent())
            requireActivity().finish()
        }
        tvDone.click {
            EventBusHelper.post(ReportChatRoomMsgEvent(itemSelectList))
            go("/setting/report_chatroom", onArrival = {
                requireActivity().finish()
            }) {
                withString("type_report", "13")
                withString("chatroom_ID", chatRoomId)
                // Copied into an ArrayList because the extra needs that type.
                withStringArrayList("itemSelectList", ArrayList(itemSelectList))
                withString("chatroom_title", chatRoomTitle)
            }
        }
        // Strips newlines, collapses runs of two or more whitespace characters into one space,
        // then drops blank lines; e.g. "A\nB   C" becomes "AB C".
        tvCharRoomName.text = chatRoomTitle.replace("\\n".toRegex(), "").replace("\\s{2,}".toRegex(), " ").replace("(?m)^\\s*$(\\n|\\r\\n)".toRegex(), "")
        rvList.addLinearItemDecoration(false, 24.dp2Px(), false, true)
    }

    override fun createAdapter(): BaseQuickAdapter<ViewModelWithFlag, BaseViewHolder> = ReportChatRoomProviderMultiAdapter().apply {
        // Deselecting is always allowed; the 20 limit only blocks adding an id not already in the
        // selection, so with 20 selected a new tap shows the dialog and changes nothing.
        setOnItemClickListener { adapter, _, position ->
            if (itemSelectList.contains((dataList[position]).item.historyId)) {
                (dataList[position]).item.hasSelected = !dataList[position].item.hasSelected
                if (!(dataList[position]).item.hasSelected) {
                    itemSelectList.remove(dataList[position].item.historyId)
                }
            } else {
                // At most 20 chat records can be selected for a report
                if (itemSelectList.size < 20) {
                    (dataList[position]).item.hasSelected = !(dataList[position]).item.hasSelected
                    if ((dataList[position]).item.hasSelected) {
                        itemSelectList.add(dataList[position].item.historyId)
                    }
                } else {
                    CustomAlertDialog(requireContext(), content = "Chat records can not be more than 20.", rightText = "CONTINUE", rightAction = {}).show()
                }
            }
            // Redraws every row because the adapter does not know which position changed.
            adapter.notifyDataSetChanged()
            checkDoneBtn()
        }
    }

    /**
     * Done is enabled only while at least one message is selected.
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
     * Re-marks items already in the selection so checks persist across reloads; it never clears a
     * flag.
     */
    override fun processSelData(it: List<ViewModelWithFlag>): List<ViewModelWithFlag> {
        val list = it.toMutableList()
        list.forEach { mutable ->
            if (itemSelectList.contains(mutable.item.historyId)) {
                mutable.item.hasSelected = true
            }
        }
        return super.processSelData(list)
    }

    override fun onSuccess(list: List<ChatMessageViewEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        checkDoneBtn()
        // Scrolls only if the position is above zero and inside this page's list, which is not the
        // whole data set.
        if (currentShowPosition > 0 && currentShowPosition < list.size) {
            rvList.scrollToPosition(currentShowPosition)
        }
    }

    /**
     * First page sends an empty cursor; later pages send the last loaded history id as latestMid.
     */
    override fun createRequest(): Flowable<HttpResult<List<ChatMessageViewEntity>>> = with(if (dataList.isEmpty()) "" else dataList.last().item.historyId) {
        ChatApiService.chat_api.getTopicChatRoomHistoryMessages(chatRoomId, latestMid = this)
    }
}
