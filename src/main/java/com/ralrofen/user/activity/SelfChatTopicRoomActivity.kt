package com.ralrofen.user.activity

import android.os.Bundle
import com.ralrofen.common.topicroom.ChatRoomTopicListFragment
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

class SelfChatTopicRoomActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_self_topic_room

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.my_topic_chatrooms))

        // commitNow attaches the fragment before initView returns. Because this is add, not
        // replace, it is only added when the container holds no fragment yet.
        if (supportFragmentManager.findFragmentById(R.id.self_chat_room_topic) == null) supportFragmentManager.beginTransaction()
            .add(R.id.self_chat_room_topic, ChatRoomTopicListFragment().apply {
                // Arguments are set before the fragment is added, so the flag is available from
                // its first callback.
                arguments = Bundle().apply {
                    putBoolean("ENTER_CHAT_SELF_TOPIC_ROOM", true)
                }
            })
            .commitNowAllowingStateLoss()

    }
}
