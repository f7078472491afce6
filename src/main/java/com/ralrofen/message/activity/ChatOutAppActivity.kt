package com.ralrofen.message.activity

import com.ralrofen.libs.BaseActivity

/** The chat opened from outside the app (a notification) while the app is not running. */
class ChatOutAppActivity : BaseActivity()
