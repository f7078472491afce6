package com.ralrofen.common.widget.clip

import android.graphics.Bitmap

/**
 * The result of a crop: the cropped bitmap and its size, then the file it was saved to
 * ([imagePath]) and the picture it came from ([originalPath]).
 */
class ImageClipData(
    var cropBitmap: Bitmap? = null,
    var crop_witdh: Int = 0,
    var crop_height: Int = 0,
    var imagePath: String? = null,
    var originalPath: String? = null,
)
