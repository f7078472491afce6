package com.ralrofen.message.activity

import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ChatRoomTopicInviteFragment

/**
 * Hosts [ChatRoomTopicInviteFragment]: invite people to a topic room or to an event. The extras
 * the caller gives become the fragment's arguments.
 */
@Route(path = "/message/topicInviteActivity")
class ChatRoomTopicInviteActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_chat_room_topic_invite

    override fun initView() {
        getToolbar().left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        if (supportFragmentManager.findFragmentById(R.id.fl_topic_invite) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_topic_invite, ChatRoomTopicInviteFragment().apply {
                    arguments = Bundle(intent?.extras ?: Bundle())
                })
                .commitNowAllowingStateLoss()
        }
    }
}
