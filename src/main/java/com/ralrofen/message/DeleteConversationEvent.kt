package com.ralrofen.message

/** The conversation with [profileId] is gone (unmatched or deleted): lists drop it. */
data class DeleteConversationEvent(
    var profileId: String? = null,
)
