package com.ralrofen.common.data.entity

/** One kind of fun event (id as the server keys it, descr = its name). */
data class CompanionTypeEntity(var id: String = "", var descr: String = "")
