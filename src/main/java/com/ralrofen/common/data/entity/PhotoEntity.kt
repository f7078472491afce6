package com.ralrofen.common.data.entity

import java.io.Serializable

data class PhotoEntity(
    var id: String = "",
    var url: String = "",
    /** The owner's user id. */
    var userId: String = "",
    /** 1001 public, 1002 private, 1003 luxury, 1007 pet/custom; 1004/1005 local cards. */
    var type: Int = 0,
    /** The caption. */
    var about: String = "",
    /** A caption waiting for review. */
    var aboutPending: String = "",
    /** The photo before it was cropped or filtered. */
    var originalUrl: String = "",
    var liked: Int = 0,
    var likeCnt: Int = 0,
    var commentCnt: Int = 0,
    /** Set on a chat image: the message that carries it. */
    var messageId: String = "",
    /** A local drawable shown in place of [url] (placeholders); 0 = none. */
    var localImage: Int = 0,
    var attachId: String = "",
    var status: Int = 1,
    var cropInfo: String = "",
    var useCache: Boolean = true,
    var isSelect: Boolean = false,
    /** True for the photo used as the avatar. */
    var avatar: Boolean = false,
    /** The custom album holding this photo; -1 = none. */
    var albumId: Int = -1,
    /** A photo picked on this device: its file path (before upload). */
    var truePath: String? = null,
) : Serializable {
    /** What to show: the local drawable when set, else the address. */
    val image: Any get() = if (localImage != 0) localImage else url

    /** The name the show-off editor gives [url] (a picked file's path before upload). */
    var photoUrl: String
        get() = url
        set(value) { url = value }
}
