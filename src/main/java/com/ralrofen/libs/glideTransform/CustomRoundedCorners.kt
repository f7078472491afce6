package com.ralrofen.libs.glideTransform

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Rounds each corner of the image by its own radius, in pixels: top-left, top-right,
 * bottom-right, bottom-left. A radius of 0 leaves that corner square.
 */
class CustomRoundedCorners(
    private val topLeft: Int,
    private val topRight: Int,
    private val bottomRight: Int,
    private val bottomLeft: Int
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(
            pool, toTransform,
            topLeft.toFloat(), topRight.toFloat(), bottomRight.toFloat(), bottomLeft.toFloat()
        )

    override fun equals(other: Any?): Boolean =
        other is CustomRoundedCorners && other.topLeft == topLeft && other.topRight == topRight &&
            other.bottomRight == bottomRight && other.bottomLeft == bottomLeft

    override fun hashCode(): Int =
        ID.hashCode() + ((topLeft * 31 + topRight) * 31 + bottomRight) * 31 + bottomLeft

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        messageDigest.update(
            ByteBuffer.allocate(16).putInt(topLeft).putInt(topRight).putInt(bottomRight).putInt(bottomLeft).array()
        )
    }

    private companion object {
        const val ID = "com.ralrofen.libs.glideTransform.CustomRoundedCorners"
        val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}
