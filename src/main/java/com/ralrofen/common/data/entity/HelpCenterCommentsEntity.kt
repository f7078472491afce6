package com.ralrofen.common.data.entity

/** A comment on a help-center post, with its author's profile. */
class HelpCenterCommentsEntity(
    var commentId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var content: String = "",
    var age: Int = 0,
    var gender: Int = 0,
    var city: String = "",
    var stateAbbr: String = "",
    var countCode: String = "",
    /** "1" = the author hides their profile; [hiddenGender] "0" or the gender they hide from. */
    var hidden: String = "0",
    var hiddenGender: String = "0",
)
