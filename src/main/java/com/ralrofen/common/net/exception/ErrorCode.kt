/*
 * Enum giving each integer result code a fixed user-facing message. The codes fall into bands: 0
 * and 1, local negatives -1 to -3, 401, the 1001–1013 sign-in and account range, the 2001–2009
 * user, photo and comment range, and the 3001–3002 chat range. ApiException keeps only the number,
 * and its isNetError property compares that number with NETWORK_ERROR.code.
 */
package com.ralrofen.common.net.exception

/**
 * Result codes of the API (HttpResult.code) and the local ones used for failures that never
 * reached the server.
 */
enum class ErrorCode(val code: Int, val message: String) {
    SUCCESS(0, "Success"),
    VIDEO_UPLOADED(1, "The video has already been uploaded"),

    UNKNOWN(-1, "Something went wrong. Please try again later."),
    /**
     * ApiException.isNetError is true only for code -2, so changing this number changes which
     * exceptions count as network failures.
     */
    NETWORK_ERROR(-2, "Network error. Please check your connection and try again."),
    PARSE_ERROR(-3, "Unexpected answer from the server."),

    ERROR_TOKEN_INVALID(401, "Your session has expired. Please sign in again."),

    ERROR_INVALID_USER(1001, "No account was found for this email."),
    ERROR_PASSWORD_WRONG(1002, "The email or password is incorrect."),
    ERROR_USER_INACTIVE(1003, "This account has been deactivated."),
    ERROR_FREQUENT_LOGIN(1004, "Too many sign-in attempts."),
    ERROR_NEED_VERIFY_RECAPTCHA(1005, "Please confirm you are not a robot."),
    ERROR_NEED_VERIFY_TWO_FACTOR_CODE(1006, "Please enter the verification code sent to your email."),
    ERROR_ACCOUNT_SUSPENDED(1007, "This account has been suspended."),
    ERROR_ACCOUNT_SUSPENDED_VERIFY(1008, "This account has been suspended. Please verify yourself."),
    ERROR_PASSWORD_EXPIRED(1009, "Your password has expired."),
    ERROR_LOGGED_A_YEAR(1010, "You have not signed in for a year. Please reset your password."),
    ERROR_USER_IS_NOT_RIGHT_COUNTRY(1011, "This service is not available in your country."),
    ERROR_VERIFY_CODE_WRONG(1012, "The verification code is incorrect."),
    /**
     * ApiSignReg.checkEmail documents a taken email as refused with this entry, so 1013 must match
     * the server.
     */
    ERROR_EMAIL_EXISTS(1013, "This email is already registered."),

    /**
     * This entry and ERROR_USER_IS_UNAVAILABLE share the same message text, so only the code tells
     * them apart.
     */
    ERROR_UNAVAILABLE_USER(2001, "This user is unavailable."),
    ERROR_USER_IS_UNAVAILABLE(2002, "This user is unavailable."),
    ERROR_USER_HIDDEN(2003, "This user has hidden the profile."),
    ERROR_BLOCKED_YOU(2004, "This user has blocked you."),
    ERROR_YOU_BLOCKED(2005, "You have blocked this user."),
    ERROR_UPLOAD_SAME_PHOTO(2006, "This photo has already been uploaded."),
    ERROR_VERIFY_PHOTO_FAIL(2007, "The verification photo was not accepted."),
    ERROR_UPGRADE_FOR_COMMENTS(2008, "Upgrade to leave comments."),
    ERROR_NO_QUIZ_HISTORY(2009, "No quiz history."),

    ERROR_IM_CAN_NOT_SEND(3001, "The message cannot be sent."),
    ERROR_IM_BOLT_HAS_BEEN_READ(3002, "This message has already been read.");
}
