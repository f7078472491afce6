package com.ralrofen.common.event;

/**
 * A comment on the profile of [userId] changed: [state] is its new status (-1 = the profile's
 * comments changed as a whole, null = a new comment).
 */
public class ProfileCommentEvent {
    private final String userId;
    private final String commentId;
    private final Integer state;

    public ProfileCommentEvent(String userId) {
        this(userId, null, null);
    }

    public ProfileCommentEvent(String userId, String commentId, Integer state) {
        this.userId = userId;
        this.commentId = commentId;
        this.state = state;
    }

    public String getUserId() {
        return userId;
    }

    public String getCommentId() {
        return commentId;
    }

    public Integer getState() {
        return state;
    }
}
