/*
 * Glide bitmap transformations for the image loader: one blurs by heavy downscaling, the other
 * strokes a white frame. Each keys its disk cache, equality and hash on its class name plus its
 * one parameter, so different factors or widths are cached apart while equal ones share entries.
 */
package com.ralrofen.common.extend

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/**
 * Blurs a photo beyond recognition: shrinks it to 1/[factor] of its size and scales it back up
 * with filtering.
 */
class BlurTransformation(private val factor: Int = 16) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // With factor 16, an 800x600 photo shrinks to 50x37 (integer division), then to 25x18, and
        // is scaled back to 800x600. coerceAtLeast(1) keeps tiny images from reaching zero size.
        val smallWidth = (toTransform.width / factor).coerceAtLeast(1)
        val smallHeight = (toTransform.height / factor).coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(toTransform, smallWidth, smallHeight, true)
        val smaller = Bitmap.createScaledBitmap(small, (smallWidth / 2).coerceAtLeast(1), (smallHeight / 2).coerceAtLeast(1), true)
        return Bitmap.createScaledBitmap(smaller, toTransform.width, toTransform.height, true)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("com.ralrofen.common.extend.BlurTransformation$factor".toByteArray())
    }

    override fun equals(other: Any?): Boolean = other is BlurTransformation && other.factor == factor

    override fun hashCode(): Int = javaClass.name.hashCode() * 31 + factor
}

/** Draws a white frame [width] px wide around the photo. */
class BorderTransformation(private val width: Int) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Draws on a mutable ARGB_8888 copy, leaving the bitmap Glide passed in untouched.
        val result = toTransform.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = width.toFloat()
        }
        // The stroke is centred on the rectangle's edge, so insetting by half the width keeps the
        // frame inside the bitmap: width 8 draws from 4 to width minus 4.
        val half = width / 2f
        Canvas(result).drawRect(half, half, result.width - half, result.height - half, paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("com.ralrofen.common.extend.BorderTransformation$width".toByteArray())
    }

    override fun equals(other: Any?): Boolean = other is BorderTransformation && other.width == width

    override fun hashCode(): Int = javaClass.name.hashCode() * 31 + width
}
