package com.ralrofen.common.data.entity

/** One row of a profile's information list: label and value. */
data class ProfileUserInfoEntity(
    var title: String = "",
    var content: String = "",
)
