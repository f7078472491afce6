package com.ralrofen.common.data.entity

import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/**
 * One moment (timeline post). [timelineType] is the server's post kind as text, e.g. "5" photos,
 * "18"/"33" video, "30" luxury photos, "17" gif, "15" friendly joke; poll moments carry
 * [pollOptions]. [timelineDate] is unix seconds.
 */
data class TimeLineEntity(
    var timelineId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var avatarThumb: String = "",
    var cropInfo: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    /** The author's badges: 1 = gold member, 1 = verified photos. */
    var member: Int = 0,
    var verified: Int = 0,
    var location: LocationEntity = LocationEntity(),
    var city: String = "",
    var state: String = "",
    var stateAbbr: String = "",
    var country: String = "",
    var countCode: String = "",
    /** 1 when the author hides the profile; [hiddenGender] hides it from that gender only. */
    var hidden: Int = 0,
    var hiddenGender: Int = 0,
    var timelineType: String = "",
    var timelineTypeDes: String = "",
    var timelineDes: String = "",
    var timelineDate: Long = 0L,
    var createdFormat: String? = null,
    /** "1" (or any number above 0) while pinned to the top of the feed. */
    var timelinePinned: String? = null,
    var attachments: MutableList<AttachmentEntity> = mutableListOf(),
    var comments: MutableList<TimeLineCommentEntity> = mutableListOf(),
    var liked: Int = 0,
    var likedCnt: Int = 0,
    var commentsCount: Int = 0,
    var likers: MutableList<ListUserEntity> = mutableListOf(),
    var hashtags: MutableList<TagEntity> = mutableListOf(),
    /** Set only on local "add a moment with this hashtag" rows (userId "-2"). */
    var hashTag: TypeEntity? = null,
    /** 1 for a video anyone may watch. */
    var freeVideo: Int = 0,
    var pollOptions: MutableList<MomentPollEntity> = mutableListOf(),
    /** Seconds until the poll closes; 0 once it is closed. */
    var pollLeftTime: Long = 0L,
    var pollEndTime: Long = 0L,
    /** Local only: the photo page the list row was showing. */
    var attachScrollPosition: Int = 0,
    /** The short-video feed's clip: [id] its attachment id, [typeDescr] the post kind's text. */
    var id: String = "",
    var typeDescr: String = "",
    /** 1 for the app's support account, whose profile is not opened. */
    var support: Int = 0,
    /** 1 when the signed-in user blocked the author / the author blocked them. */
    var blocked: Int = 0,
    var blockedMe: Int = 0,
) : Serializable {

    val isSupport: Boolean get() = support == 1

    /** The author's profile is hidden from the signed-in user, fully or by gender. */
    fun needHidden(): Boolean = userId != UserManager.getInstance().user?.userId &&
            (hidden == 1 || (hiddenGender != 0 && UserManager.getInstance().user?.gender == hiddenGender))
}
