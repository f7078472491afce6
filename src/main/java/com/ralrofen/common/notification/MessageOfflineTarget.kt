package com.ralrofen.common.notification

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.app.NotificationCompat
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.R
import com.ralrofen.libs.extend.drawable

/**
 * Receives the sender's circle-cropped avatar for a chat message notification, sets it as the
 * large icon and then posts the notification. When the avatar cannot be loaded, the default
 * image is used instead, the same as for a message without an avatar.
 */
class MessageOfflineTarget(
    private val builder: NotificationCompat.Builder,
    private val showNotification: () -> Unit,
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        builder.setLargeIcon(resource)
        showNotification()
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        builder.setLargeIcon(
            ConvertUtils.drawable2Bitmap(drawable(R.drawable.icon_hiden_userprofile))
        )
        showNotification()
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
