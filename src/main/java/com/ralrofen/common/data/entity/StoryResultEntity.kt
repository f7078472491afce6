package com.ralrofen.common.data.entity

/** Answer of saving a "more info" section: the attachments it now holds. */
data class StoryResultEntity(
    var attachments: MutableList<AttachmentEntity> = mutableListOf(),
)
