/*
 * Compresses a photo's file on the IO dispatcher and returns the result. It returns null when no
 * compressor is obtained for the path.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.libs.gallery.entity.AssetEntity
import java.io.File
import kotlinx.coroutines.Dispatchers

suspend fun compressPhoto(photo: AssetEntity): File? {
    return ImageCompressorUtils.getCompressor(path = photo.path)
        ?.get(Dispatchers.IO)
}
