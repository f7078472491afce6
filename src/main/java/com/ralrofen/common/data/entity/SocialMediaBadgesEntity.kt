package com.ralrofen.common.data.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * A social media badge of the user: the platform ([type] "1".."6", [typeDescr] its name), the
 * [status] ("-1" not sent, "0" in review, "1" verified, "2" rejected) and what was sent.
 */
data class SocialMediaBadgesEntity(
    var type: String = "",
    var typeDescr: String = "",
    var status: String = "-1",
    var account_url: String? = null,
    var attachments: List<SocialBadgesAttachmentEntity>? = null,
    var followersFormat: String = "",
    var reject_reason: String = "",
)

/** A screenshot sent for a badge. */
data class SocialBadgesAttachmentEntity(var attach_id: String = "", var url: String = "") : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(attach_id)
        dest.writeString(url)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<SocialBadgesAttachmentEntity> {
        override fun createFromParcel(source: Parcel) = SocialBadgesAttachmentEntity(source.readString().orEmpty(), source.readString().orEmpty())
        override fun newArray(size: Int) = arrayOfNulls<SocialBadgesAttachmentEntity>(size)
    }
}
