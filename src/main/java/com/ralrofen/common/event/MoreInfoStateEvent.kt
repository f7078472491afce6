package com.ralrofen.common.event

import com.ralrofen.common.data.entity.MoreInfoStoryEntity

/** A "more info" post's votes or comments changed ([categoryName]: its category). */
class MoreInfoStateEvent(val moreInfoStoryEntity: MoreInfoStoryEntity, val categoryName: String)
