package com.ralrofen.profile.fragment

/**
 * 发送话题信息显示的完成事件
 */
object SendTopicMsgDoneAction : () -> Unit {
    /**
     * No-op completion callback; nothing runs after sending finishes.
     */
    override fun invoke() {

    }
}
