package com.ralrofen.common.data.entity

import java.io.Serializable

/** One entry of a user's career stories (GET vitae/list). Dates are "yyyy-MM-dd". */
data class VitaeWorkEntity(
    var id: String = "",
    var jobName: String? = null,
    var companyName: String? = null,
    var jobStartDate: String? = null,
    var jobEndDate: String? = null,
    var jobDescription: String? = null,
    /** 1 = the user highlights this entry. */
    var isHighlight: Int = 0,
) : Serializable
