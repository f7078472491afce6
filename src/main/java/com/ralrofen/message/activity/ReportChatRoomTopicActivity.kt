/*
 * Shows a ReportChatRoomTopicFragment in R.id.container for one chat room, reading the room id,
 * title, show position and selected item list from intent extras. The selected list goes into the
 * activity-scoped ReportChatRoomTopicViewModel, the position is set straight on the fragment, and
 * the id and title travel in its arguments Bundle. Back press posts CloseReportEvent before the
 * default handling.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.os.Bundle
import androidx.activity.viewModels
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ReportChatRoomTopicFragment
import com.ralrofen.message.viewmodel.ReportChatRoomTopicViewModel

@Route(path = "/message/chatRoomTopicReportHistory")
class ReportChatRoomTopicActivity : BaseActivity() {
    private var chatRoomId: String = ""


    private var chatRoomTitle: String = ""

    private var currentShowPosition = 0

    private var itemSelectList: MutableList<String> = mutableListOf()

    private val fragment by lazy {
        // Takes the fragment already in the container when the activity is recreated, so a
        // restored instance is reused rather than duplicated.
        supportFragmentManager.findFragmentById(R.id.container) as? ReportChatRoomTopicFragment ?: ReportChatRoomTopicFragment()
    }

    private val reportChatRoomTopicViewModel by viewModels<ReportChatRoomTopicViewModel>()


    override fun getLayoutId() = R.layout.activity_report_chat_room_topic

    override fun initView() {
        chatRoomTitle = intent.getStringExtra("chatroom_title") ?: ""
        chatRoomId = intent.getStringExtra("GROUP_ID") ?: ""
        currentShowPosition = intent.getIntExtra("CHATROOM_CURRENT_SHOW_POSITION", 0)
        // A missing list extra becomes an empty list, and the same mutable copy is held by both
        // the activity and the view model.
        itemSelectList = (intent.getStringArrayListExtra("ITEM_SELECT_LIST") ?: arrayListOf()).toMutableList()
        reportChatRoomTopicViewModel.selectItemHistoryList.value = itemSelectList
        // The position is a plain field, not an argument, so it is set again on every initView
        // call, including for a reused fragment.
        fragment.currentShowPosition = currentShowPosition
        if (!fragment.isAdded) supportFragmentManager.beginTransaction()
            .add(
                R.id.container,
                fragment.apply {
                    // Arguments must be set before the fragment is added. The keys match the
                    // intent extra names, and missing extras arrive as empty strings. The values are
                    // the activity's (the fragment has fields of the same names).
                    arguments = Bundle().apply {
                        putString("GROUP_ID", this@ReportChatRoomTopicActivity.chatRoomId)
                        putString("chatroom_title", this@ReportChatRoomTopicActivity.chatRoomTitle)
                    }
                }
            )
            .commitNowAllowingStateLoss()
    }

    override fun onBackPressed() {
        EventBusHelper.post(CloseReportEvent())
        super.onBackPressed()
    }
}
