package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A perfect-date (first date) idea of a profile: text and place (each with the version waiting
 * for review), its photos and videos and how many liked it ([likeCnt], as text).
 */
data class PerfectDateEntity(
    var id: String = "",
    var content: String = "",
    var contentPending: String = "",
    var place: String = "",
    var placePending: String = "",
    var category: String = "",
    var categoryId: Long = 0L,
    var cityId: String = "",
    var cityName: String = "",
    var stateId: String = "",
    var stateName: String = "",
    var stateAbbr: String = "",
    var countryId: String = "",
    var countryName: String = "",
    var countryAbbr: String = "",
    var countryCode: String = "",
    var likeCnt: String = "0",
    var attachments: MutableList<AttachmentEntity> = mutableListOf(),
    var videoAttachments: MutableList<AttachmentEntity> = mutableListOf(),
) : Serializable
