package com.ralrofen.common.event

/** The user saved a blog name and description, so posting is allowed. */
class AddBlogSettingEvent
