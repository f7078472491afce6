package com.ralrofen.message.entity

/**
 * The GIF categories offered in the sticker panel (Tenor's categories answer): one page per tag,
 * searched by its [Tag.searchterm].
 */
data class TenorCategoriesEntity(
    var tags: List<Tag>? = null,
) {
    data class Tag(
        var searchterm: String = "",
    )
}
