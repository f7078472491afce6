package com.ralrofen.common.data.entity

/**
 * The user's push-notification switches as the server keeps them: 1 on, 0 off.
 */
data class NotificationConfigEntity(
    var new_message: Int = 1,
    var new_match: Int = 1,
    var new_wink: Int = 1,
    var new_view: Int = 1,
    var new_moment_like: Int = 1,
    var new_moment_comment: Int = 1,
    var new_profile_like: Int = 1,
    var new_profile_comment: Int = 1,
    var new_photo_request: Int = 1,
    var new_private_photo_request: Int = 1,
    var new_share_private_photo_to_me: Int = 1,
    var new_blog_like: Int = 1,
    var new_blog_comment: Int = 1,
    var new_team_channel_message: Int = 1,
    var drift: Int = 1,
    var connection: Int = 1,
    var activity: Int = 1
)
