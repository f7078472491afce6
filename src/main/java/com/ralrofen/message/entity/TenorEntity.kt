package com.ralrofen.message.entity

/**
 * One page of GIFs found on Tenor: the GIFs ([results]) and where the next page starts ([next],
 * empty on the last page).
 */
data class TenorEntity(
    var results: List<Gif> = emptyList(),
    var next: String = "",
) {
    data class Gif(
        var id: String = "",
        var url: String = "",
    )
}
