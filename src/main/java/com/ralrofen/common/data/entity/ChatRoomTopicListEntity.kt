/*
 * One chat-room topic, Serializable so it can be stored or passed whole, with every field mutable
 * and defaulted.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import com.ralrofen.common.R
import java.io.Serializable

/**
 * Only order_value is renamed from its JSON key; coverResource defaults to a local drawable id,
 * separate from coverUrl.
 */
data class ChatRoomTopicListEntity (
    var title:String = "",
    var coverUrl:String = "",
    var coverId:String = "",
    var description:String = "",
    var ownerId:String = "",
    var roomId:String = "",
    var total:Int = 0,
    var totalJoined:Int = 0,
    var total_message:Int = 0,
    @SerializedName("order_value")
    var orderValue:Int = 0,
    var merbership:Int = 0,
    var joined:Boolean = false,
    var hasNew:Int = 0,
    var userList:List<UserEntity> = emptyList(),
    var coverResource:Int = R.drawable.icon_topic_cover_1
):Serializable
