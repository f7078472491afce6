/*
 * Lets the user crop a queue of photos one at a time and hands the cropped results back through a
 * callback. The intent's paths are pushed onto a stack and popped one by one, so the last path in
 * the list is shown first. Each popped image is decoded from a file or content Uri, rotated and
 * compressed, and shown in the clip view. Uploading crops it, saves the crop on the IO dispatcher,
 * records it and moves on; cancelling moves on without recording. Once the stack is empty, the
 * collected results go to the picker's edit callback and the activity finishes.
 */
package com.ralrofen.common.activity.photo

import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.picker.PickerConfigManager
import com.ralrofen.common.util.PhotoRotateUtils
import com.ralrofen.common.widget.clip.ClipViewLayout
import com.ralrofen.common.widget.clip.ImageClipData
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.Storage
import java.io.File
import java.io.FileInputStream
import java.util.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Route(path = "/common/editPhoto2")
class EditPhotoActivity2 : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_edit_photo_2
    private val csRoot: ConstraintLayout by bind(R.id.cs_root)
    private val clipView: ClipViewLayout by bind(R.id.crop_image_view)
    private val pbLoading: ProgressBar by bind(R.id.pb_loading)
    private val ivCancel: ImageView by bind(R.id.iv_cancel)
    private val ivUpload: ImageView by bind(R.id.iv_upload)
    private val ivUndo: ImageView by bind(R.id.iv_undo)
    private val ivTurn: ImageView by bind(R.id.iv_turn)
    private val tvUndo: TextView by bind(R.id.tv_undo)
    private val tvTurn: TextView by bind(R.id.tv_turn)
    private var currentImagePath: String? = null
    private var originalBitmap: Bitmap? = null
    private val clipResult = mutableListOf<ImageClipData>()  //规则裁剪后的结果
    /**
     * Holds the paths still to be edited; popping from the top means the order is the reverse of
     * the intent list.
     */
    private val pathsStack: Stack<String> = Stack()
    override fun initView() {
        val paths = intent.getStringArrayListExtra(EDIT_PHOTO_PATHS)
        // Without the extra there is nothing to edit, so the screen closes at once.
        if (paths == null) {
            finish()
            return
        }
        pathsStack.addAll(paths)
        // An empty path list makes the first pop throw, which lands here and also closes the
        // screen.
        try {
            bindView()
            loadStackBitmap()
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    private fun bindView() {
        WindowInsetsHelper.initWindowFlag(this)
        csRoot.fixInsetsByPadding()
        ivCancel.click { cancelChip() }
        ivUpload.click { clipPhotos() }
        arrayOf<View>(tvTurn, ivTurn).clicks { clipView.rotateImage() }
        arrayOf<View>(tvUndo, ivUndo).clicks {
            // Undo restores the rotated, compressed bitmap kept at load time, not the raw decode.
            clipView.reset()
            clipView.setImageBitmap(originalBitmap)
        }
    }

    private var compressionRatioFactor = 0
    private fun cancelChip() {
        checkImageClip()
    }

    private fun clipPhotos() {
        val data = clipView.clip()
        // A null crop or one that is too small adds nothing and stays on the current image.
        if (data.cropBitmap != null && checkImageSize(data)) {
            lifecycleScope.launch {
                // Only the save runs on IO; recording the result and advancing resume on the main
                // thread.
                val path = async(Dispatchers.IO) {
                    Storage.saveImage(data.cropBitmap)
                }.await()
                data.imagePath = path
                data.originalPath = currentImagePath
                clipResult.add(data)
                checkImageClip()
            }
        }
    }

    private fun loadStackBitmap() {
        // The clip view is reset only when an earlier image was already shown.
        if (currentImagePath != null) {
            clipView.reset()
        }
        pbLoading.visible()
        currentImagePath = pathsStack.pop()
        // From Android Q on, a path that is not an existing file is read as a content Uri; on
        // older versions it is always opened as a file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !File(currentImagePath!!).exists()) {
            // Not a file path: treat it as a content Uri
            val uri = Uri.parse(currentImagePath)
            contentResolver.openInputStream(uri)?.use { stream ->
                val rotate = PhotoRotateUtils.readPictureDegree(stream)
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
                compressBitmap(bitmap, rotate)
            }
        } else {
            FileInputStream(currentImagePath).use {
                val bitmap = BitmapFactory.decodeStream(it)
                val rotate = PhotoRotateUtils.readPictureDegree(null, currentImagePath)
                compressBitmap(bitmap, rotate)
            }
        }
    }

    private fun compressBitmap(mBitmap: Bitmap?, degree: Int) {
        // The spinner is hidden even when decoding gave no bitmap.
        pbLoading.gone()
        if (mBitmap != null) {
            val w = mBitmap.width
            val bitmap = PhotoRotateUtils.rotateAndCompressBitmap(degree, mBitmap)
            // Integer division of the decoded width by the compressed width, so 4000 px to 1000 px
            // gives 4, and 4000 px to 1500 px gives 2.
            this.compressionRatioFactor = w / bitmap.width
            originalBitmap = bitmap
            clipView.setImageBitmap(bitmap)
            clipView.requestLayout()
        }
    }

    private fun checkImageSize(clipData: ImageClipData): Boolean {
        // Both sides must meet the minimum, so a 400 by 430 crop is rejected for its height.
        if (clipData.crop_witdh < 330 || clipData.crop_height < 440) {
            CustomAlertDialog(
                this,
                content = string(R.string.label_crop_size_error_tip),
                rightText = string(R.string.label_ok)
            ).show()
            return false
        }
        return true
    }

    /**
     * Each failed load has already popped its path, so the recursive retry moves on to the next
     * one until the stack empties and the results gathered so far are delivered.
     */
    internal fun checkImageClip() {
        if (pathsStack.isEmpty()) {
            val onEditCallback = PickerConfigManager.instance.onEditCallback
            onEditCallback?.invoke(clipResult)
            finish()
        } else {
            try {
                loadStackBitmap()
            } catch (e: Exception) {
                e.printStackTrace()
                checkImageClip()
            }
        }
    }

    private fun showCancelTipsDialog() {
        // The right action is empty; only the trailing action finishes the screen.
        CustomAlertDialog.getDiscardDialog(this, rightAction = {}) {
            finish()
        }.show()
    }

    override fun onBackPressed() {
        val oldDist = clipView.oldDist()
        // Leaves without asking only when the zoom is still 1 and there is no rotation; otherwise
        // the discard dialog is shown.
        if (oldDist == 1f && 0f == clipView.degreesRotated()) {
            finish()
        } else {
            showCancelTipsDialog()
        }
    }

    companion object {
        const val EDIT_PHOTO_PATHS = "edit_photo_paths"
    }
}
