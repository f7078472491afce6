package com.ralrofen.common.extend

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/**
 * Loads an image (address, Uri, File, Bitmap or drawable id) into this view with Glide.
 * option "option_circle" crops to a circle, "option_corner" rounds by [radius]; [imgUrl] is another
 * name for [path]; [holderRes]/[placeholder]/[defaultRes] show while loading and on failure.
 */
fun ImageView.load(
    path: Any? = null,
    option: String? = null,
    imgUrl: Any? = null,
    origin: Int = 0,
    cropInfo: String? = null,
    holderRes: Int = 0,
    placeholder: Int = 0,
    defaultRes: Int = 0,
    error: Int = 0,
    radius: Int = 0,
    isCircle: Boolean = false,
    isFitCenter: Boolean = false,
    isCrop: Boolean = false,
    useCache: Boolean = true,
    useMemoryCache: Boolean = true,
    isBlur: Boolean = false,
    borderWidth: Int = 0,
) {
    val source = path ?: imgUrl
    var options = RequestOptions()
    val holder = listOf(holderRes, placeholder, defaultRes).firstOrNull { it != 0 } ?: 0
    if (holder != 0) options = options.placeholder(holder).error(holder)
    if (error != 0) options = options.error(error)
    if (origin > 0) options = options.override(origin)
    val transforms = when {
        isCircle || option == "option_circle" -> listOf(CircleCrop())
        radius > 0 -> listOf(if (isFitCenter) FitCenter() else CenterCrop(), RoundedCorners(radius))
        isFitCenter -> listOf(FitCenter())
        isCrop || cropInfo != null -> listOf(CenterCrop())
        else -> emptyList()
    }.toMutableList<com.bumptech.glide.load.Transformation<android.graphics.Bitmap>>()
    // isBlur hides who is on the photo (blurred first, then cropped); borderWidth (px) frames it in white.
    if (isBlur) transforms.add(0, BlurTransformation())
    if (borderWidth > 0) transforms.add(BorderTransformation(borderWidth))
    if (transforms.isNotEmpty()) options = options.transform(*transforms.toTypedArray())
    if (!useCache) options = options.diskCacheStrategy(DiskCacheStrategy.NONE)
    options = options.skipMemoryCache(!useMemoryCache)
    if (source == null || source == "") {
        if (holder != 0) setImageResource(holder) else setImageDrawable(null)
        return
    }
    Glide.with(this).load(source).apply(options).into(this)
}
