package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Another member's first-date idea as the first-date ideas list shows it: the idea ([perfectDateId],
 * text, place, category, photos or a video, likes) with its author ([userId], name, age, gender,
 * home place u*, membership; [isHideProfile] for a hidden author). [showInput] offers the message
 * box under the idea; [scrollIndex] is the photo pager's page.
 */
data class FirstDateIdeaEntity(
    var id: String = "",
    var perfectDateId: String = "",
    var userId: String = "",
    var username: String = "",
    var avatar: String = "",
    var age: Int = 0,
    var gender: FirstDateIdeaGenderEntity = FirstDateIdeaGenderEntity(),
    var genderValue: Long = 0L,
    var membership: Int = 0,
    var verified: Int = 0,
    var isHideProfile: Boolean = false,
    var uCityName: String = "",
    var uStateAbbr: String = "",
    var uCountryCode: String = "",
    var content: String = "",
    var category: String = "",
    var categoryId: Long = 0L,
    var place: String = "",
    var cityName: String = "",
    var stateAbbr: String = "",
    var likeCnt: Int = 0,
    /** 1 when the signed-in user liked the idea. */
    var likedIdea: Int = 0,
    var showInput: Boolean = false,
    var attachments: MutableList<AttachmentEntity> = mutableListOf(),
    var videoAttachments: MutableList<AttachmentVideoEntity> = mutableListOf(),
    var scrollIndex: Int = 0,
) : Serializable

/** The author's gender key ([id], as TypeConfig's typeGender; 0 = see genderValue). */
data class FirstDateIdeaGenderEntity(var id: Int = 0) : Serializable

/** One page of first-date ideas and how many there are in all. */
data class FirstDateIdeaListEntity(
    var count: Int = 0,
    var results: MutableList<FirstDateIdeaEntity> = mutableListOf(),
)
