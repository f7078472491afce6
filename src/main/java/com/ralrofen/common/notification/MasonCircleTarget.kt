package com.ralrofen.common.notification

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.app.NotificationCompat
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

/**
 * Receives the circle-cropped avatar, sets it as the large icon and then posts the notification.
 * When the avatar cannot be loaded, the notification is posted without a large icon.
 */
class MasonCircleTarget(
    private val builder: NotificationCompat.Builder,
    private val showNotification: () -> Unit,
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        builder.setLargeIcon(resource)
        showNotification()
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        showNotification()
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
