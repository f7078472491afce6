package com.ralrofen.common.extend

import android.widget.ImageView
import android.graphics.drawable.Drawable
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.ralrofen.libs.glideTransform.GlideProgressListener
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/** The short form with a corner [radius] ([skipMemory] skips the memory cache). */
fun ImageView.load(path: Any?, option: String?, skipMemory: Boolean, placeholder: Int, error: Int, radius: Int) {
    load(path = path, option = option, skipMemoryCache = skipMemory, placeholder = placeholder, error = error, radius = radius)
}

/** The photo viewer's names: [imageUrl], cropped to fill ([centerCrop]) or fitted, corners rounded by [cornerR]; [requestCropR] crops to fill as well. */
fun ImageView.load(imageUrl: Any?, centerCrop: Boolean, cornerR: Int, requestCropR: Boolean, isCircle: Boolean) {
    load(path = imageUrl, option = if (cornerR > 0) "option_corner" else null, radius = cornerR, isFitCenter = !centerCrop, isCrop = requestCropR, isCircle = isCircle)
}

/** The short form the comment lists give: [path], [option], [isBlur], then the placeholder and error drawables. */
fun ImageView.load(path: Any?, option: String?, isBlur: Boolean, placeholder: Int, error: Int) {
    load(path = path, option = option, isBlur = isBlur, placeholder = placeholder, error = error, radius = 0)
}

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
    // The profile's photo cards name some options differently: errorId, placeholderId/placeHolder,
    // circle, blur, skipMemoryCache, loadCrop/targetWh (crop info) and biggest (largest side, px).
    errorId: Int = 0,
    placeholderId: Int = 0,
    placeHolder: Int = 0,
    circle: Boolean = false,
    blur: Boolean = false,
    skipMemoryCache: Boolean = false,
    loadCrop: String? = null,
    targetWh: String? = null,
    biggest: Int = 0,
    /** A locked photo: only a small preview is loaded. */
    previewOnly: Boolean = false,
    /** An avatar: without a placeholder of its own, the default avatar shows while loading and on failure. */
    isAvatar: Boolean = false,
    priority: Priority = Priority.NORMAL,
    /** Unused: the load follows this view's own lifecycle. */
    @Suppress("UNUSED_PARAMETER") lifecycleOwner: LifecycleOwner? = null,
    listener: RequestListener<Drawable>? = null,
    /** Told 100 once the image is shown or has failed. */
    progressListener: GlideProgressListener? = null,
) {
    @Suppress("NAME_SHADOWING") val cropInfo = cropInfo ?: loadCrop ?: targetWh
    @Suppress("NAME_SHADOWING") val error = if (error != 0) error else errorId
    @Suppress("NAME_SHADOWING") val isCircle = isCircle || circle
    @Suppress("NAME_SHADOWING") val isBlur = isBlur || blur
    @Suppress("NAME_SHADOWING") val useMemoryCache = useMemoryCache && !skipMemoryCache
    val source = path ?: imgUrl
    var options = RequestOptions()
    val holder = listOf(holderRes, placeholder, defaultRes, placeholderId, placeHolder).firstOrNull { it != 0 }
        ?: if (isAvatar) com.ralrofen.common.R.drawable.default_avatar else 0
    if (holder != 0) options = options.placeholder(holder).error(holder)
    if (error != 0) options = options.error(error)
    if (origin > 0) options = options.override(origin)
    if (biggest > 0) options = options.override(biggest)
    if (previewOnly) options = options.override(PREVIEW_SIZE)
    options = options.priority(priority)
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
        progressListener?.onProgress(100)
        return
    }
    var request = Glide.with(this).load(source).apply(options)
    if (listener != null) request = request.addListener(listener)
    if (progressListener != null) request = request.addListener(object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            progressListener.onProgress(100)
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            progressListener.onProgress(100)
            return false
        }
    })
    request.into(this)
}

/** The largest side (px) of a locked photo's preview. */
private const val PREVIEW_SIZE = 120

/** The video comparison's names: [url] with [key] ("option_corner" rounds by [borderWidth]), [resourceId] while loading and on failure. */
fun ImageView.load(url: Any?, key: String?, resourceId: Int, borderWidth: Int) =
    load(path = url, option = key, placeholder = resourceId, error = resourceId, radius = borderWidth)
