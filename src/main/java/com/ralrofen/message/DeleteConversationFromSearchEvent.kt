package com.ralrofen.message

/** The conversation search deleted the conversation with [profileId]: the stored list drops it too. */
data class DeleteConversationFromSearchEvent(
    var profileId: String? = null,
)
