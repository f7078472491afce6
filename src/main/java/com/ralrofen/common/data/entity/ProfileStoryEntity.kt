package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A story section of a profile (business story, body-shape story, daily quote, volunteer work
 * ...): its text, a short second text (e.g. the quote's author) and its photos and videos.
 */
data class ProfileStoryEntity(
    var content: String = "",
    var smallerContent: String = "",
    var attachments: MutableList<AttachmentEntity> = mutableListOf(),
    var videoAttachments: MutableList<ProfileVideoEntity> = mutableListOf(),
) : Serializable
