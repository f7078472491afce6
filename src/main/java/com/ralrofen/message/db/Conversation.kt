package com.ralrofen.message.db

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.ralrofen.common.data.entity.BoltInfoEntity
import com.ralrofen.common.data.entity.ChatRoomInviteInfo
import com.ralrofen.common.data.entity.VideoStatus
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.CompanionInfo
import com.ralrofen.message.entity.CompanionInfoConverter
import com.ralrofen.message.entity.ReactionInfo
import com.ralrofen.message.entity.ReactionInfoConverter
import com.ralrofen.message.entity.ReplyInfo
import com.ralrofen.message.entity.XInfoChatRoomInviteWink

/**
 * One message of a one-to-one chat as kept on the device (table conversation_tab), in the
 * conversation [roomId]. [localId] is the id this device gave a message it sent (so the server's
 * answer can be matched to it), [messageId] the server's id once known, [historyId] the id of the
 * same message in the server's history pages. [userId] is the partner, [fromUid] the sender.
 * [status] is a MessageStatusEnum value, [typeId] a MessageTypeIdEnum value, [type] the frame
 * kind ("say"), [time] seconds since the epoch. An image keeps the uploaded [url] and, for one
 * sent from here, [localPhotoPath].
 */
@Entity(
    tableName = "conversation_tab",
    indices = [Index("roomId"), Index("localId"), Index("messageId")]
)
data class Conversation(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var messageId: String = "",
    var historyId: String = "",
    var localId: String = "",
    var roomId: String = "",
    var userId: String = "",
    var fromUid: String = "",
    var username: String = "",
    var avatar: String = "",
    var type: String = "",
    var message: String = "",
    var content: String = "",
    var typeId: Int = 0,
    var status: Int = 0,
    var time: Long = 0,
    var url: String? = "",
    var localPhotoPath: String? = "",
    var attachId: String? = "",
    var duration: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    var x_info: String = "",
    var detectedStatus: Int = 0,
    var detectId: String = "",
    /** A companion invitation's details (kept as JSON). */
    @field:TypeConverters(CompanionInfoConverter::class)
    var companyInfo: CompanionInfo? = null,
    /** A received wink: 1 while I may wink back. */
    var canWink: Int = 0,
    var reactionType: Int = 0,
    @field:TypeConverters(ReactionInfoConverter::class)
    var reactionInfo: MutableList<ReactionInfo> = mutableListOf(),
    @Embedded
    var replyInfo: ReplyInfo = ReplyInfo(),
) {
    /** The video-call state carried in [x_info] (UNKNOWN when there is none). */
    fun xInfoLocalStatus(): VideoStatus = try {
        if (x_info.isEmpty()) VideoStatus() else JsonUtil.fromJson(x_info, VideoStatus::class.java) ?: VideoStatus()
    } catch (e: Exception) {
        VideoStatus()
    }

    /** The burn-after-reading state carried in [x_info]. */
    fun xInfoLocalBoltInfo(): BoltInfoEntity = try {
        JsonUtil.fromJson(x_info.ifEmpty { "{}" }, BoltInfoEntity::class.java) ?: BoltInfoEntity()
    } catch (e: Exception) {
        BoltInfoEntity()
    }

    val messageStatus: Int get() = status

    /** The topic room a wink invites to ([x_info]); empty for a plain wink. */
    fun xInfoChatRoomInviteWink(): XInfoChatRoomInviteWink = try {
        JsonUtil.fromJson(x_info.ifEmpty { "{}" }, XInfoChatRoomInviteWink::class.java) ?: XInfoChatRoomInviteWink()
    } catch (e: Exception) {
        XInfoChatRoomInviteWink()
    }

    /** The topic room an invitation message ([x_info]) is about. */
    fun xInfoChatRoomInviteInfo(): ChatRoomInviteInfo = try {
        JsonUtil.fromJson(x_info.ifEmpty { "{}" }, ChatRoomInviteInfo::class.java) ?: ChatRoomInviteInfo()
    } catch (e: Exception) {
        ChatRoomInviteInfo()
    }
}
