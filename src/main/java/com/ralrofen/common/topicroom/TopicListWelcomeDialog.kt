package com.ralrofen.common.topicroom

import android.app.Dialog
import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper

/**
 * Shown once per user on the topic room list: what topic rooms are.
 */
class TopicListWelcomeDialog(context: Context) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    init {
        setContentView(UIHelper.inflate(context, R.layout.dialog_topic_list_welcome))
        findViewById<android.view.View>(R.id.tvWelcomeOk).click { dismiss() }
        setCanceledOnTouchOutside(true)
    }
}
