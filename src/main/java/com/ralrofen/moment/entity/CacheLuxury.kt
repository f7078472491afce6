package com.ralrofen.moment.entity

import com.ralrofen.common.data.entity.LuxyCaptionWithPicture
import com.ralrofen.common.data.entity.TagEntity
import java.io.Serializable

/** A luxury post waiting to be sent: text, local photos with their captions, hashtags. */
class CacheLuxury(
    val content: String = "",
    val cacheCaption: List<LuxyCaptionWithPicture> = emptyList(),
    val tags: List<TagEntity> = emptyList(),
) : Serializable
