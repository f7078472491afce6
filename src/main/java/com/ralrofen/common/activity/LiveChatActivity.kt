package com.ralrofen.common.activity

import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.R
import com.ralrofen.libs.BaseActivity

/**
 * Stand-in for the live support chat ("/liveChat/chatPage"), an outside support service this app
 * only hosts: it names the kind of chat (and the advisor, when given) and says the service is not
 * available here.
 */
@Route(path = "/liveChat/chatPage")
class LiveChatActivity : BaseActivity() {
    override fun getLayoutId(): Int = 0

    override fun initView() {
        val advisor = intent.getStringExtra("maNickName").orEmpty()
        setContentView(TextView(this).apply {
            id = R.id.tv_live_chat
            text = getString(R.string.label_live_chat_unavailable, intent.getStringExtra("chatType") ?: "Support", advisor)
            setPadding(48, 48, 48, 48)
        })
    }
}
