/*
 * Shows the male host chat room report screen. The intent's selected item list is stored in the
 * activity-scoped view model, and the display position is set on the fragment. Both are assigned
 * before the fragment is committed to the container, and back presses post a close event first.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.activity.viewModels
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ReportChatRoomMaleFragment
import com.ralrofen.message.viewmodel.ReportChatRoomMaleViewModel

/**
 * 聊天室-男主播 - Report
 */
@Route(path = "/message/chatRoomMaleReportHistory")
class ReportChatRoomMaleActivity: BaseActivity() {

    private var itemSelectList: MutableList<String> = mutableListOf()
    private var currentShowPosition = 0
    private val reportChatRoomMaleViewModel: ReportChatRoomMaleViewModel by viewModels()
    /**
     * Takes the fragment already in the container when one of this type exists, as after
     * recreation, otherwise creates a fresh one.
     */
    private val fragment: ReportChatRoomMaleFragment by lazy{
        supportFragmentManager.findFragmentById(R.id.container) as? ReportChatRoomMaleFragment ?: ReportChatRoomMaleFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_report_chat_room_male
    }

    override fun initView() {
        // A missing list extra turns into an empty list and a missing position turns into 0.
        val list = intent.getStringArrayListExtra("ITEM_SELECT_LIST") ?: mutableListOf()
        currentShowPosition = intent.getIntExtra("CHATROOM_CURRENT_SHOW_POSITION",0)
        itemSelectList = list.toMutableList()
        reportChatRoomMaleViewModel.selectItemHistoryList.value = itemSelectList
        fragment.currentShowPosition = currentShowPosition
        // Skips the add when the reused fragment is already attached.
        if (!fragment.isAdded) supportFragmentManager.beginTransaction().add(R.id.container,fragment).commitNowAllowingStateLoss()
    }

    override fun onBackPressed() {
        EventBusHelper.post(CloseReportEvent())
        super.onBackPressed()
    }

}
