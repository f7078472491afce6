package com.ralrofen.common.widget.gallery

import java.io.Serializable

/**
 * One entry of the gallery grid / one picked photo. [path] is what is shown (a file path, content
 * Uri or URL), [truePath] the file behind it, [originPath] the original before an edit
 * ([hasCrop] true once cropped). [type]: 0 camera cell, 1 image, 2 "more folders" cell.
 */
data class GalleryModel(
    var path: String = "",
    var truePath: String? = null,
    var originPath: String? = null,
    var hasCrop: Boolean = false,
    var type: Int = 1,
) : Serializable
