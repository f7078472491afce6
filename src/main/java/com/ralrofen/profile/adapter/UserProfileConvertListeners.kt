package com.ralrofen.profile.adapter

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.chad.library.adapter.base.provider.BaseItemProvider

/** Hides a photo card's loading animation once its image is shown or has failed. */
open class UserProfilePhotoLoadListener(private val loading: View) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        loading.post { loading.visibility = View.GONE }
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        loading.post { loading.visibility = View.GONE }
        return false
    }
}

/** The loading listener of a custom-album photo card. */
class UserProfileCustomConvertListener(loading: View, @Suppress("UNUSED_PARAMETER") provider: BaseItemProvider<*>) : UserProfilePhotoLoadListener(loading)

/** The loading listener of a luxury photo card. */
class UserProfileLuxuryConvertListener(loading: View, @Suppress("UNUSED_PARAMETER") provider: BaseItemProvider<*>) : UserProfilePhotoLoadListener(loading)
