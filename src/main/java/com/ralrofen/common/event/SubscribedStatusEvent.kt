package com.ralrofen.common.event

import com.ralrofen.common.data.entity.MoreInfoStoryEntity

/** A "more info" post's saved (subscribed) state as its detail screen leaves it. */
class SubscribedStatusEvent(val moreInfoStoryEntity: MoreInfoStoryEntity, val categoryName: String)
