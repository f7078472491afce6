/*
 * Shows one picture in a crop view with rotate and undo controls. It decodes the picture off the
 * main thread behind a spinner. Upload crops the picture, saves the crop on an IO thread, posts it
 * with the source path and closes. Subclasses change only sourcePath to read the picture from
 * another extra.
 */
package com.ralrofen.common.activity.photo

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.ralrofen.common.R
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.util.PhotoRotateUtils
import com.ralrofen.common.widget.clip.ClipViewLayout
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Crops one picture (image_path: a file, content Uri or address) to a file and posts the result as
 * a [ClipPhotoEvent].
 */
@Route(path = "/common/clip_photo")
open class ClipPhotoActivity : BaseActivity() {
    private val clipView: ClipViewLayout by bind(R.id.crop_image_view)
    private val pbLoading: ProgressBar by bind(R.id.pb_loading)

    override fun getLayoutId(): Int = R.layout.activity_edit_photo_2

    /**
     * This is open so EditPhotoActivity can read edit_photo_url instead, while the rest of the
     * flow stays the same.
     */
    protected open fun sourcePath(): String? = intent.getStringExtra("image_path")

    override fun initView() {
        val path = sourcePath()
        // A missing or empty path closes the screen before any listener is wired or decoding
        // starts.
        if (path.isNullOrEmpty()) {
            finish()
            return
        }
        findViewById<ImageView>(R.id.iv_cancel).click { finish() }
        arrayOf<View>(findViewById<TextView>(R.id.tv_turn), findViewById<ImageView>(R.id.iv_turn)).clicks { clipView.rotateImage() }
        arrayOf<View>(findViewById<TextView>(R.id.tv_undo), findViewById<ImageView>(R.id.iv_undo)).clicks { clipView.reset() }
        // The source path is handed to clip so the posted event can carry it as originalPath.
        findViewById<ImageView>(R.id.iv_upload).click { clip(path) }
        pbLoading.visible()
        lifecycleScope.launch {
            // Decoding runs on IO. Any exception, such as an unreadable file, a failed download or
            // a bad Uri, becomes null, so the crop view is given null instead of the screen
            // crashing.
            val bitmap = withContext(Dispatchers.IO) { runCatching { decode(path) }.getOrNull() }
            pbLoading.gone()
            clipView.setImageBitmap(bitmap)
        }
    }

    /**
     * Sources are tried in this order: an existing file is decoded and rotated by the degree
     * PhotoRotateUtils reads for it; an "http" path is fetched through Glide, which blocks in
     * get() and so needs the IO context; anything else is parsed as a content Uri and decoded with
     * rotation 0.
     */
    private fun decode(path: String) = when {
        File(path).exists() -> BitmapFactory.decodeFile(path)?.let {
            PhotoRotateUtils.rotateAndCompressBitmap(PhotoRotateUtils.readPictureDegree(null, path), it)
        }
        path.startsWith("http") -> Glide.with(applicationContext).asBitmap().load(path).submit().get()
        else -> contentResolver.openInputStream(Uri.parse(path))?.use { BitmapFactory.decodeStream(it) }
            ?.let { PhotoRotateUtils.rotateAndCompressBitmap(0, it) }
    }

    private fun clip(originalPath: String) {
        val data = clipView.clip()
        // If the crop yields no bitmap, nothing happens and the screen stays open.
        val bitmap = data.cropBitmap ?: return
        lifecycleScope.launch {
            // The path that Storage.saveImage returns for the saved crop becomes the result's
            // imagePath.
            data.imagePath = withContext(Dispatchers.IO) { Storage.saveImage(bitmap) }
            data.originalPath = originalPath
            EventBusHelper.post(ClipPhotoEvent(data))
            finish()
        }
    }
}
