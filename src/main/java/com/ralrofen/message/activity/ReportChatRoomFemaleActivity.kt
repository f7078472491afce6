/*
 * Shows the female host chat room report screen. The selected item list from the launching intent
 * goes into the activity-scoped view model, and the position is handed to the fragment. Both are
 * assigned before the fragment is attached synchronously, and the back press posts a close event
 * before finishing.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.activity.viewModels
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ReportChatRoomFemaleFragment
import com.ralrofen.message.viewmodel.ReportChatRoomFemaleViewModel

/**
 * 聊天室-女主播 - Report
 */
@Route(path = "/message/chatRoomFemaleReportHistory")
class ReportChatRoomFemaleActivity: BaseActivity() {

    private var itemSelectList: MutableList<String> = mutableListOf()
    private var currentShowPosition = 0
    private val reportChatRoomFemaleViewModel: ReportChatRoomFemaleViewModel by viewModels()
    /**
     * Looks up the fragment already in the container, for example after recreation, and only
     * builds a new one when none of this type exists.
     */
    private val fragment: ReportChatRoomFemaleFragment by lazy{
        supportFragmentManager.findFragmentById(R.id.container) as? ReportChatRoomFemaleFragment ?: ReportChatRoomFemaleFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_report_chat_room_female
    }

    override fun initView() {
        // If the list extra is absent it becomes empty, and an absent position becomes 0.
        val list = intent.getStringArrayListExtra("ITEM_SELECT_LIST") ?: mutableListOf()
        currentShowPosition = intent.getIntExtra("CHATROOM_CURRENT_SHOW_POSITION",0)
        itemSelectList = list.toMutableList()
        reportChatRoomFemaleViewModel.selectItemHistoryList.value = itemSelectList
        fragment.currentShowPosition = currentShowPosition
        // The add is skipped when the fragment is already attached.
        if (!fragment.isAdded) supportFragmentManager.beginTransaction().add(R.id.container,fragment).commitNowAllowingStateLoss()
    }

    override fun onBackPressed() {
        EventBusHelper.post(CloseReportEvent())
        super.onBackPressed()
    }

}
