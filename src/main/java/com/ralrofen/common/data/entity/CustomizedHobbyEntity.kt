package com.ralrofen.common.data.entity

import java.io.Serializable

/** A hobby the user typed in (not one of the listed ones), with the id the server gave it. */
data class CustomizedHobbyEntity(
    var content: String = "",
    var id: Int = 0,
) : Serializable
