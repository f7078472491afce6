package com.ralrofen.common.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.data.entity.CropInfoEntity
import java.io.File
import java.io.FileOutputStream

/**
 * Gives the avatar part of a photo: the photo at [url] cut to the region [cropInfo] names, saved
 * once in the cache folder. Without a usable region (or when the photo cannot be loaded) the
 * photo itself is given.
 */
class PhotoCropHelper(
    private val context: Context,
    private val url: String?,
    private val cropInfo: CropInfoEntity,
) {

    /** Calls [onCropped] (on the main thread) with the path or URL to show. */
    fun crop(onCropped: (String?) -> Unit) {
        val width = cropInfo.imageWidth?.toFloatOrNull()?.toInt() ?: 0
        val height = cropInfo.imageHeight?.toFloatOrNull()?.toInt() ?: 0
        val left = cropInfo.left?.toFloatOrNull()?.toInt() ?: 0
        val top = cropInfo.top?.toFloatOrNull()?.toInt() ?: 0
        if (url.isNullOrEmpty() || width <= 0 || height <= 0) {
            onCropped(url)
            return
        }
        val file = File(File(context.cacheDir, "avatar_crop"), "${(url + "_${left}_${top}_${width}_$height").hashCode().toUInt()}.jpg")
        if (file.exists()) {
            onCropped(file.path)
            return
        }
        Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                val x = left.coerceIn(0, resource.width - 1)
                val y = top.coerceIn(0, resource.height - 1)
                val w = width.coerceAtMost(resource.width - x)
                val h = height.coerceAtMost(resource.height - y)
                val path = try {
                    val cropped = Bitmap.createBitmap(resource, x, y, w, h)
                    file.parentFile?.mkdirs()
                    FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    file.path
                } catch (e: Exception) {
                    url
                }
                onCropped(path)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                onCropped(url)
            }

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }
}
