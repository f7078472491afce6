/*
 * Declares the Room row for table user_tab. Each constructor property is a column, and location,
 * replyInfo and cropInfo are @Embedded, so their fields become columns of the same row rather than
 * a separate table. backgroundUrl, backgroundAttachId and xInfo are plain constructor parameters
 * whose values are moved into body properties. The two background values sit in private fields
 * whose column names are fixed by @ColumnInfo, so MessageUsersDao.updateChatThemeData can name
 * them in SQL, and code outside reaches them only through the public backgroundUrl and
 * backgroundAttachId properties.
 */
package com.ralrofen.message.db

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ralrofen.common.data.entity.CropInfoEntity
import com.ralrofen.message.entity.ReplyInfo

/**
 * One conversation of the Messages list as kept on the device (table user_tab), keyed by the
 * partner's userId. It mirrors [com.ralrofen.message.entity.ChatUsersListEntity]; MessageUtil
 * converts between the two. Times are in seconds.
 */
@Entity(tableName = "user_tab")
class MessageUsers(
    @PrimaryKey
    var userId: String = "",
    var displayCertifiedIncomeIcon: Int = 0,
    var age: Int = 0,
    var body: Long = 0L,
    var disability: Long = 0L,
    var avatar: String = "",
    var blockedMe: Int = 0,
    var draft: String = "",
    var draftCreated: Long = 0L,
    var created: Long = 0L,
    /** When the conversation was pinned; 0 = not pinned. */
    var topTime: Long = 0L,
    var lastMessageCreated: Long = 0L,
    var distance: Float = 0F,
    var ethnicity: Long = 0L,
    var gender: Int = 0,
    var haveKids: String = "",
    var headline: String = "",
    var height: Int = 0,
    var intervalTime: String = "",
    var lastActiveTime: String = "",
    var lastMessage: String = "",
    var lastMessageSenderId: String = "",
    var lastHistoryId: String = "",
    var liked: Int = 0,
    var likedMe: Int = 0,
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    var verifiedIncomeType: Int = 0,
    @Embedded
    var location: Location? = Location(),
    @Embedded
    var replyInfo: ReplyInfo? = ReplyInfo(),
    @Embedded
    var cropInfo: CropInfoEntity? = CropInfoEntity(),
    var marital: Int = 0,
    var member: Int = 0,
    var messageType: String = "",
    var status: Int = 0,
    var newMessageCnt: Int = 0,
    var online: Int = 0,
    var hiddenOnline: Int = 0,
    var photoCnt: Int = 0,
    var roomId: String = "",
    var username: String = "",
    var verified: Int = 0,
    var verifiedIncome: Int = 0,
    var visitedMeCnt: Int = 0,
    var canAccessMyPrivate: Int = 0,
    @ColumnInfo(name = "real_chat")
    var realChat: Int = 0,
    @ColumnInfo(name = "reaction_type")
    var reactionType: Int = 0,
    @ColumnInfo(name = "matched_expired")
    var matchedExpired: Int = 0,
    @ColumnInfo(name = "matched_expired_time")
    var matchedExpiredTime: Long = 0L,
    @ColumnInfo(name = "sent_message_status")
    var sentMessageStatus: Int = 0,
    var canWink: Int = 0,
    @ColumnInfo(name = "sent_message_to_user_status")
    var sentMessageToUserStatus: Int = 0,
    var isStaff: Int = 0,
    var teamChannelIsOpen: String = "",
    backgroundUrl: String = "",
    backgroundAttachId: String = "",
    xInfo: String = "",
) {
    /** Chat theme picked for this conversation (custom background image). */
    @ColumnInfo(name = "backgroundUrl")
    private var mBackgroundUrl: String = backgroundUrl

    // The attachment id that goes with backgroundUrl. MessageUsersDao.updateChatThemeData always
    // writes both columns together, while a whole-row insert or update writes whatever this entity
    // holds.
    @ColumnInfo(name = "backgroundAttachId")
    private var mBackgroundAttachId: String = backgroundAttachId

    /** Extra JSON of the last message (e.g. a call's state). */
    var xInfo: String = xInfo

    // Has no field of its own: it reads and writes mBackgroundUrl, so the value set here is the
    // one stored in the backgroundUrl column. MessageUtil.messageUserToChatUser reads it through
    // this property, and chatUserToMessageUser fills it through the constructor parameter.
    var backgroundUrl: String
        get() = mBackgroundUrl
        set(value) {
            // Stored exactly as given, empty string included, with no check.
            mBackgroundUrl = value
        }

    // The same pattern as backgroundUrl, over mBackgroundAttachId.
    var backgroundAttachId: String
        get() = mBackgroundAttachId
        set(value) {
            mBackgroundAttachId = value
        }
}
