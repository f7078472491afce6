/*
 * Builds a report on chat-room messages. The message ids arrive in the intent. The reason list is
 * fetched from the server and turned into one checkbox per reason. The send button posts the ids,
 * the checked reason ids and the free text together. The checkboxes are kept in reasons, so the
 * enable rule and the send step read the same set. On success a toast confirms and the screen
 * closes; a failure shows the error message.
 */
package com.ralrofen.message.activity

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.data.entity.BooleanIntEntity
import com.ralrofen.common.data.entity.ReportItemEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.message.R
import com.ralrofen.message.net.ChatApiService

/**
 * Reports the chat-room messages picked on a Report* chat-room screen ("itemSelectList", of the
 * room "chatroom_ID") for the reasons checked here, with an optional description.
 */
@Route(path = "/setting/report_chatroom")
class ReportChatRoomActivity : BaseActivity() {
    private val tvCount by bind<TextView>(R.id.tvReportChatRoomCount)
    private val llReasons by bind<LinearLayout>(R.id.llReportChatRoomReasons)
    private val etMore by bind<EditText>(R.id.etReportChatRoomMore)
    private val btnSend by bind<Button>(R.id.btnReportChatRoom)
    /**
     * Filled only when the reason request answers, and empty until then.
     */
    private val reasons = mutableListOf<CheckBox>()

    override fun getLayoutId(): Int = R.layout.activity_report_chat_room

    override fun initView() {
        // With no extra the list is empty, so the count reads 0 and the send step posts an empty
        // id string.
        val messageIds = intent.getStringArrayListExtra("itemSelectList").orEmpty()
        with(getToolbar()) {
            left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            center(intent.getStringExtra("chatroom_title").orEmpty())
        }
        tvCount.text = string(R.string.tip_report_chat_room_count, messageIds.size)
        // Asks for the reasons of the "chatroom" kind. If the request fails, no checkboxes are
        // added.
        ApiService.api.getReasonItems("chatroom").compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<ReportItemEntity>>(onSuccess = { list ->
                list.forEach { item ->
                    reasons += CheckBox(this).apply {
                        text = item.descr
                        // The reason id is carried in the tag; the send step turns it back into
                        // text with toString.
                        tag = item.id
                        // Checks every box again on each change, so the button stays enabled while
                        // at least one reason is ticked.
                        setOnCheckedChangeListener { _, _ -> btnSend.isEnabled = reasons.any { it.isChecked } }
                        llReasons.addView(this)
                    }
                }
            }))
        btnSend.click {
            // The ids and reason ids go as comma-joined strings: messages m1 and m2 with reasons 3
            // and 7 become "m1,m2" and "3,7". The description is trimmed first.
            ChatApiService.chat_api.reportChatRoomMessages(
                intent.getStringExtra("chatroom_ID").orEmpty(),
                messageIds.joinToString(","),
                reasons.filter { it.isChecked }.joinToString(",") { it.tag.toString() },
                etMore.text.toString().trim()
            ).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanIntEntity>(onSuccess = {
                    ToastUtils.textToast(string(R.string.tip_report_chat_room_sent), level = ToastUtils.TOAST_LEVEL_SUCCESS)
                    finish()
                }, onError = { ToastUtils.textToast(it.message) }))
        }
    }
}
