package com.ralrofen.common.data.entity

/**
 * The "new" counters behind the app's badges (server keys = field names). observeType is local:
 * which type changed last ("all" after a full refresh).
 */
data class BadgeEntity(
    var newMessage: Int = 0,
    var newRequestedPhoto: Int = 0,
    var newRequestedPriAlbum: Int = 0,
    var likedMe: Int = 0,
    /** People who visited the user's profile. */
    var visitedMe: Int = 0,
    var likedMeWithoutMatched: Int = 0,
    var newVisitedMe: Int = 0,
    /** New likes since the contacts tab was last seen. */
    var newLikedMe: Int = 0,
    var newMatched: Int = 0,
    /** Matches I have not chatted with yet. */
    var matchedWithoutChattedTotal: Int = 0,
    var newDriftCount: Int = 0,
    var newSiteNotificationCount: Int = 0,
    var newBlogCount: Int = 0,
    var newAcceptViewProfile: Int = 0,
    var newRequestViewProfile: Int = 0,
    var newPhotoLikeCount: Int = 0,
    var newTopicNotification: Int = 0,
    var newFunEventComment: Int = 0,
    var newFunEventCommentReplied: Int = 0,
    var newInMyTopicGrp: Int = 0,
    var newInJoinedTopicGrp: Int = 0,
    /** 1 when a topic room has messages the user has not seen. */
    var hasNewMsgInTopicGrp: Int = 0,
    var newMsgGroups: MutableList<String> = mutableListOf(),
    var observeType: String = "",
)
