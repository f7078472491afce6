package com.ralrofen.common.data.entity

import com.ralrofen.common.R
import com.ralrofen.common.manager.UserManager
import java.io.Serializable

/**
 * A drift bottle as one of its two sides sees it: thrown by [ownerId], picked by [receiverId];
 * [relevanceId] names the conversation. Anonymity flags are "1" for anonymous.
 */
data class DraftBottleEntity(
    var relevanceId: String = "",
    var descr: String? = null,
    var bottlePicture: AttachmentEntity? = null,
    var ownerId: String = "",
    var receiverId: String = "",
    var timestamp: String? = null,
    var ownerAnonymous: String = "0",
    var receiverAnonymous: String = "0",
    var otherName: String = "",
    /** The other side's photo. */
    var bottleIcon: AttachmentEntity? = null,
    var lastMessage: String = "",
    var unSeeCnt: String = "0",
) : Serializable {
    val isSelfOwner: Boolean get() = ownerId == UserManager.getInstance().user?.userId
    val otherId: String get() = if (isSelfOwner) receiverId else ownerId
    val otherAnonymous: Boolean get() = (if (isSelfOwner) receiverAnonymous else ownerAnonymous) == "1"
    val ownerAnonymousIcon: Int get() = R.drawable.bottle_anonymous_owner
    val receiverAnonymousIcon: Int get() = R.drawable.bottle_anonymous_receiver
}

/** A message in a bottle's conversation; [showTime] 1 shows its time above it. */
data class DraftBottleReplyEntity(
    var commentId: String? = null,
    var descr: String = "",
    var picture: AttachmentEntity? = null,
    var ownerId: String = "",
    var timestamp: String? = null,
    var showTime: Int = 0,
) : Serializable
