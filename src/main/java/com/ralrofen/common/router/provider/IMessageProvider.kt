/*
 * Declares the messaging service contract that other modules look up through ARouter's IProvider.
 * It covers socket connect and disconnect, sending plain text or raw JSON messages, relaying video
 * call status, and chat screen helpers.
 */
package com.ralrofen.common.router.provider

import android.content.Context
import com.alibaba.android.arouter.facade.template.IProvider
import com.ralrofen.common.data.entity.VideoStatus

interface IMessageProvider : IProvider {
    fun initSocketOrReconnect(accessToken: String?)//连接socket
    fun disconnect()//断开连接
    fun report(userId: String)
    fun destroy()
    fun saveVideoChatNet(sender: String, receiver: String)

    /**
     * openFrom defaults to an empty string when the caller leaves it out.
     */
    fun openChatActivity(userId: String, context: Context, openFrom: String = "")
    fun receiverMessageError(errorCode: Int)
    /**
     * Sends a video call status change to a peer, identified by user, room and message id,
     * together with a duration value.
     */
    fun sendTRTCToWebSocket(
        videoStatus: VideoStatus,
        toUserId: String,
        roomId: String,
        message_id: String,
        duration: Int
    )

    /**
     * typeId defaults to 1 when it is left out, and the Boolean reports whether the send went
     * through.
     */
    fun sendMessage(sendText: String, userId: String, roomId: String, typeId: Int = 1): Boolean
    fun sendJsonStrMessage(jsonFormatStr: String): Boolean
    fun disConnectAndReConnect(token: String)
    fun getTenorCategories()
    fun addListener()
    fun removeListener()
    fun preLoadChatTheme(context: Context)
    fun getAnonymousName()

}
