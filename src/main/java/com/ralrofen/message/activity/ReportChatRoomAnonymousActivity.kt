/*
 * Shows the anonymous chat room report screen. The launching intent's selected item list goes to
 * the activity-scoped view model, and its position goes to a fragment in the container. Both
 * values are set before the fragment is committed, and pressing back also posts a close event.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.activity.viewModels
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ReportChatRoomAnonymousFragment
import com.ralrofen.message.viewmodel.ReportChatRoomAnonymousViewModel

/**
 * 聊天室-匿名聊天 - Report
 */
@Route(path = "/message/chatRoomAnonymousReportHistory")
class ReportChatRoomAnonymousActivity: BaseActivity() {

    private var itemSelectList: MutableList<String> = mutableListOf()
    private var currentShowPosition = 0
    private val reportChatRoomAnonymousViewModel: ReportChatRoomAnonymousViewModel by viewModels()
    /**
     * Reuses the fragment already in the container, as after recreation, and creates a new one
     * only when none of this type is there.
     */
    private val fragment: ReportChatRoomAnonymousFragment by lazy{
        supportFragmentManager.findFragmentById(R.id.container) as? ReportChatRoomAnonymousFragment ?: ReportChatRoomAnonymousFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_report_chat_room_anonymous
    }

    override fun initView() {
        // A missing list extra becomes an empty list and a missing position falls back to 0.
        val list = intent.getStringArrayListExtra("ITEM_SELECT_LIST") ?: mutableListOf()
        currentShowPosition = intent.getIntExtra("CHATROOM_CURRENT_SHOW_POSITION",0)
        itemSelectList = list.toMutableList()
        reportChatRoomAnonymousViewModel.selectItemHistoryList.value = itemSelectList
        fragment.currentShowPosition = currentShowPosition
        // The isAdded check keeps a reused fragment from being added twice.
        if (!fragment.isAdded) supportFragmentManager.beginTransaction().add(R.id.container,fragment).commitNowAllowingStateLoss()
    }

    override fun onBackPressed() {
        EventBusHelper.post(CloseReportEvent())
        super.onBackPressed()
    }

}
