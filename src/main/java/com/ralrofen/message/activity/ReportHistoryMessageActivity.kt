/*
 * Opens a report history for one chat user by parsing the user JSON extra into a
 * ChatUsersListEntity, splitting the selected items, storing both in ReportHistoryListViewModel
 * and then placing a fresh ReportHistoryMessageFragment. onNewIntent reruns the same setup.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import androidx.activity.viewModels
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ReportHistoryMessageFragment
import com.ralrofen.message.viewmodel.ReportHistoryListViewModel

@Route(path = "/message/messageHistoryReport")
class ReportHistoryMessageActivity : BaseActivity() {
    private var userInfo: String = ""
    private val chatListItemViewModel by viewModels<ReportHistoryListViewModel>()

    private lateinit var userEntity: ChatUsersListEntity

    private var itemSelectList: MutableList<String> = mutableListOf()
    override fun getLayoutId(): Int {
        return R.layout.activity_report_history_message
    }

    override fun initView() {
        initUser()
    }


    private fun initUser() {
        userInfo = intent.getStringExtra("user_info") ?: ""
        val itemList = intent.getStringExtra("item_select_list") ?: ""
        // With no user data the activity finishes and skips parsing, so userEntity stays
        // uninitialized.
        if (userInfo.isEmpty()) {
            finish()
            return
        }
        userEntity = JsonUtil.fromJson(userInfo, ChatUsersListEntity::class.java)
        if (itemList.isNotEmpty()){
            // For example "a,b" gives [a, b], while an empty extra keeps the list's current value.
            itemSelectList = itemList.split(",").toMutableList()
        }
        chatListItemViewModel.chatUsersListItem.value = userEntity
        chatListItemViewModel.selectItemHistoryList.value = itemSelectList

        // replace swaps out a fragment from an earlier call instead of stacking another.
        supportFragmentManager.beginTransaction()
            .replace(R.id.report_history_fragment, ReportHistoryMessageFragment())
            .commitNowAllowingStateLoss()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent lets initUser read the new extras through intent.
        setIntent(intent)
        initUser()
    }


}
