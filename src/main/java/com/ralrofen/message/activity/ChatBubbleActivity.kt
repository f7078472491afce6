package com.ralrofen.message.activity

import com.ralrofen.libs.BaseActivity

/** The chat as a notification bubble shows it; [userId] is the partner it was opened for. */
class ChatBubbleActivity : BaseActivity() {
    val userId: String get() = intent.getStringExtra("userId") ?: ""
}
