/*
 * Puts one ChatRoomOptionFragment into the container and gives it a copy of the launching intent's
 * extras as its arguments; the fragment does all the rest.
 */
package com.ralrofen.message.activity

import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.BaseActivity
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ChatRoomOptionFragment

/**
 * Hosts [ChatRoomOptionFragment], the members of a chat room ("CHAT_ROOM_GROUP_ID",
 * "CHAT_ROOM_TYPE"): the extras become the fragment's arguments.
 */
@Route(path = "/message/chat_room_option")
class ChatRoomOptionActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_chat_room_option

    override fun initView() {
        // After the activity is recreated, the fragment manager has already restored the fragment,
        // so adding only to an empty container keeps a single copy. The commit runs at once and
        // tolerates state that is already saved.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, ChatRoomOptionFragment().apply { arguments = Bundle(intent?.extras ?: Bundle()) })
                .commitNowAllowingStateLoss()
        }
    }
}
