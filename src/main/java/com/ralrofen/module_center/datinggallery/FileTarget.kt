/*
 * A Glide target for a downloaded file: once ready, the file is copied into the album named by the
 * app_name string, under its own name plus .jpg, and a success toast follows.
 */
package com.ralrofen.module_center.datinggallery

import android.graphics.drawable.Drawable
import androidx.fragment.app.Fragment
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.copyToAlbum
import java.io.File

/** Saves a downloaded picture to the album named after the app, then says so. */
class FileTarget(private val fragment: Fragment) : CustomTarget<File>() {
    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        // A detached fragment has no context, so the file is then neither copied nor announced.
        val context = fragment.context ?: return
        copyToAlbum(resource, context, "${resource.name}.jpg", string(com.ralrofen.common.R.string.app_name))
        ToastUtils.textToast(string(com.ralrofen.common.R.string.str_download_successfully), level = ToastUtils.TOAST_LEVEL_SUCCESS)
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
