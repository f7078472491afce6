package com.ralrofen.common.util

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.InputStream

/** Reads a photo's EXIF rotation and turns the bitmap upright (scaled down to at most [MAX_SIDE]). */
object PhotoRotateUtils {
    private const val MAX_SIDE = 1080

    /** The rotation, in degrees, recorded in the EXIF data of [stream] or, failing that, of [path]. */
    @JvmStatic
    @JvmOverloads
    fun readPictureDegree(stream: InputStream?, path: String? = null): Int = try {
        val exif = when {
            stream != null -> ExifInterface(stream)
            path != null -> ExifInterface(path)
            else -> null
        }
        when (exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: Exception) {
        0
    }

    /** [bitmap] rotated by [degree] and scaled so its longer side is at most [MAX_SIDE]. */
    @JvmStatic
    fun rotateAndCompressBitmap(degree: Int, bitmap: Bitmap): Bitmap {
        val longer = maxOf(bitmap.width, bitmap.height)
        val scale = if (longer > MAX_SIDE) MAX_SIDE.toFloat() / longer else 1f
        if (degree == 0 && scale == 1f) return bitmap
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(degree.toFloat())
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
