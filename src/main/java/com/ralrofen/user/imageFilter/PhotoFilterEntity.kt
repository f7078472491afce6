package com.ralrofen.user.imageFilter

/**
 * One choice of the photo filter list: [type] 0 the original, 1 a server (AI) filter with model
 * [filterType], 2 a GPU filter whose class FilterManager keeps under key [filterType].
 */
data class PhotoFilterEntity(val name: String, val type: Int, val filterType: Int) {
    /** The example picture shown for this choice. */
    var examplePic: Int = 0
}
