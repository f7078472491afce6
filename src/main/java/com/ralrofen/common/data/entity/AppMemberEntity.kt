package com.ralrofen.common.data.entity

/** memberCount is a decimal string (the server's count of members). */
data class AppMemberEntity(var memberCount: String = "0")
