/*
 * Hosts a ReportChatRoomMessageFragment in R.id.container after putting the selected item list
 * from the intent into the activity-scoped ReportChatRoomMessageViewModel. Pressing back posts a
 * CloseReportEvent through EventBusHelper, then runs the default back handling.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.activity.viewModels
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ReportChatRoomMessageFragment
import com.ralrofen.message.viewmodel.ReportChatRoomMessageViewModel

@Route(path = "/message/chatRoomReportHistory")
class ReportChatRoomMessageActivity : BaseActivity() {
    private var itemSelectList: MutableList<String> = mutableListOf()

    private var currentShowPosition = 0
    private val fragment by lazy {
        // Reuses the fragment the FragmentManager already holds in the container, as after
        // recreation, and builds a new one only when none is there.
        supportFragmentManager.findFragmentById(R.id.container) as? ReportChatRoomMessageFragment ?: ReportChatRoomMessageFragment()
    }

    private val reportChatRoomMessageViewModel by viewModels<ReportChatRoomMessageViewModel>()


    override fun getLayoutId() = R.layout.activity_report_chat_room_message

    override fun initView() {
        val intentData = intent.getStringArrayListExtra("ITEM_SELECT_LIST") ?: arrayListOf()
        currentShowPosition = intent.getIntExtra("CHATROOM_CURRENT_SHOW_POSITION", 0)
        itemSelectList = intentData.toMutableList()
        reportChatRoomMessageViewModel.selectItemHistoryList.value = itemSelectList
        fragment.currentShowPosition = currentShowPosition
        // Adding an already added fragment throws, so the transaction runs only for a new
        // instance, and commitNowAllowingStateLoss runs it at once.
        if (!fragment.isAdded) supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment)
            .commitNowAllowingStateLoss()
    }

    override fun onBackPressed() {
        EventBusHelper.post(CloseReportEvent())
        super.onBackPressed()
    }
}
