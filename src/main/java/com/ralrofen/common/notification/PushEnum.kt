/*
 * Maps each push payload type to the notification group it belongs to. The groupName strings here
 * must match PushGroupEnum.groupName exactly, since the two enums are linked only by that text.
 */
package com.ralrofen.common.notification

/**
 * Push kinds. [pushType] is the "type" value of a push payload (it also names the notification
 * channel); [groupName] is the [PushGroupEnum.groupName] the push belongs to.
 */
enum class PushEnum(val pushType: String, val groupName: String) {
    Default("default", "Default"),

    /**
     * Chat-related pushes, including photo requests and live support, all go under Messages.
     */
    Message("message", "Messages"),
    Image("image", "Messages"),
    RequestPhoto("request_photo", "Messages"),
    AcceptPhoto("accept_photo", "Messages"),
    SharePhoto("share_photo", "Messages"),
    NewPhotoUploadRequest("new_photo_upload_request", "Messages"),
    LiveSupportMessage("live_support_message", "Messages"),

    /**
     * Connection pushes from other users.
     */
    Like("like", "Connections"),
    View("view", "Connections"),
    Match("match", "Connections"),
    Wink("wink", "Connections"),

    /**
     * Interactions with the user's timeline, profile and blog.
     */
    LikeTimeline("like_timeline", "Activities"),
    CommentTimeline("comment_timeline", "Activities"),
    ProfileComment("profile_comment", "Activities"),
    BlogComment("blog_comment", "Activities"),
    BlogFollow("blog_follow", "Activities"),
    BlogCommentReply("blog_comment_reply", "Activities"),
    LikeBlog("like_blog", "Activities"),

    /**
     * Team channel, insight, tip and reminder pushes fall under Default, whose group id 0 means no
     * summary is posted.
     */
    TeamChannel("team_channel", "Default"),
    TeamChannelVerify("team_channel_verify", "Default"),
    TeamChannelComplete("team_channel_complete", "Default"),
    TeamChannelInactiveShort("team_channel_inactive_short", "Default"),
    TeamChannelInactiveLong("team_channel_inactive_long", "Default"),
    WeeklyProfileInsights("weekly_profile_insights", "Default"),
    ProfileTips("profile_tips", "Default"),
    DriftBottle("drift_bottle", "Default"),
    UserNoRegister("user_no_register", "Default"),

    /**
     * Membership state and promotion pushes, also under Default.
     */
    GracePeriodBegins("grace_period_begins", "Default"),
    OnHoldBegins("on_hold_begins", "Default"),
    ExpiringDate("expiring_date", "Default"),
    AlreadyExpiredFirst("already_expired_first", "Default"),
    DiscountOffPromotionSecond("discount_off_promotion_second", "Default"),
    GuideForNeverPremium("guide_for_never_premium", "Default"),
}
