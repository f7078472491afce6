package com.ralrofen.common.data.entity

import java.io.Serializable

/** One picture of a blog post. */
data class BlogPictureInfoEntity(
    var attachId: String = "",
    var url: String = "",
) : Serializable
