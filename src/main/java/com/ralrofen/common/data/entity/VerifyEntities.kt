package com.ralrofen.common.data.entity

/** The gesture to copy in a verification video: [pic], and its horizontal / vertical pictures when there are. */
data class VerifyGestureEntity(
    var pic: String = "",
    var horizontalPic: String = "",
    var verticalPic: String = "",
)

/** The names sent with an income verification. */
data class VerifyInfoEntity(
    var verifyInfo: VerifyInfo = VerifyInfo(),
) {
    /** displayType: 1 the username shows on the certificate, 2 the real name; insertMainPhoto 1 shows the avatar. */
    data class VerifyInfo(
        var verifyId: String = "",
        var firstName: String = "",
        var lastName: String = "",
        var displayType: Int = 0,
        var insertMainPhoto: Int = 0,
    )
}

/** A drawn certificate: its picture. */
data class CertificateEntity(
    var attach: Attach = Attach(),
) {
    data class Attach(var url: String = "")
}
