/*
 * Lets the user preview a photo under a chosen filter and then upload the result, either as a new
 * photo or as a replacement for an already uploaded one. A filter item either runs locally on the
 * GPUImageView (type 2), asks the server for an AI result saved to a temp file (type 1), or
 * restores the original (type 0). Whichever view is showing decides how saveFilterImage builds the
 * file to upload. The upload then runs as a chain: compressorPhoto, uploadImage, captionAndDel,
 * setCaptionText, deletePhoto, and finally the success block that updates the cached user and
 * finishes. The flags isOriginal, isGPUProgress and aiResultType link the filter choice to that
 * save path.
 */
package com.ralrofen.user.activity

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Base64
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditCaptionDialog
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.guide.GuideHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.PhotoFilterAdapter
import com.ralrofen.user.imageFilter.FilterManager
import com.ralrofen.user.imageFilter.PhotoFilterGuideProvider

import java.io.File
import java.io.FileOutputStream

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

@Route(path = "/user/photoFilter")
class PhotoFilterActivity : BaseActivity() {

    /**
     * One of the two preview views is visible at a time: loadImage shows this ImageView and hides
     * the GPU view, and requestGPU does the reverse.
     */
    private val ivPhotoFilter by bind<ImageView>(R.id.iv_photo_filter_preview)
    private val gpuPhotoFilter by bind<GPUImageView>(R.id.gpu_photo_filter_preview)
    private val rvFilter: RecyclerView by bind(R.id.rv_photo_filter)
    private val scrollCaption: NestedScrollView by bind(R.id.scroll_caption)
    private val tvEditCaption: TextView by bind(R.id.tv_edit_caption)
    private val tvPhotoCaption: TextView by bind(R.id.tv_photo_cation)
    /**
     * Assigned in initView from the toolbar, so updateBtnState reaches it through a safe call.
     */
    private var tvUpload: TextView? = null
    private val photoFilterAdapter = PhotoFilterAdapter()

    /**
     * A local file path when imageAttachId is empty, otherwise a remote address; requestAi and
     * initGPUImage pick their loading method on that basis.
     */
    private var imagePathOrUrl = ""
    private var captionInfo = ""
    private var needCaption = false
    /**
     * Non-empty when an existing photo is being replaced; that photo is deleted on the server only
     * after the new upload succeeds.
     */
    private var imageAttachId: String = ""
    /**
     * Sent with the upload and used by captionAndDel and deletePhoto to pick which cached album to
     * change.
     */
    private var photoType = 0

    /**
     * Source bitmap dimensions, recorded only for remote images, so the GPU capture can match the
     * original resolution.
     */
    private var gpuImageSize: Pair<Int, Int>? = null
    private var isGPUProgress = false
    private var isOriginal = true
    /**
     * Model type whose AI result is currently in the temp file; -1 while a request is pending or
     * when none has succeeded.
     */
    private var aiResultType = -1

    override fun getLayoutId(): Int = R.layout.activity_photo_filter

    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        // FLAG_SECURE blocks screenshots and screen recording of the preview outside debug builds.
        if (!AppUtil.isDebug()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        toolbar.fixInsetsByPadding(WindowInsetsEdge.HEADER)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            discardDialog { finish() }
        }

        tvUpload = toolbar.right(getString(com.ralrofen.common.R.string.photo_upload)).apply {
            click {
                // The unchanged original can be uploaded by anyone; a filtered result needs a gold
                // user, otherwise the selected filter's name is logged and the upgrade screen
                // opens.
                if (isOriginal) {
                    saveFilterImage()
                } else {
                    val user = UserManager.instance.user
                    if (user != null && user.isGold) {
                        saveFilterImage()
                    } else {
                        AnalysisHelper.logEvent(
                            "Photo_Filter_Type",
                            mapOf("Result" to photoFilterAdapter.getSelectItem().name)
                        )
                        goUpgrade(openFrom = "User_Profile_Photo_Filter")
                    }
                }
            }
        }
        imagePathOrUrl = intent.getStringExtra("photoPath").orEmpty()
        imageAttachId = intent.getStringExtra("attachId").orEmpty()
        captionInfo = intent.getStringExtra("caption").orEmpty()
        needCaption = intent.getBooleanExtra("needCaption", false)
        photoType = intent.getIntExtra("photo_type", 0)
        // An incoming 300 is stored as 1, so it is uploaded as 1 and later follows the type 1
        // album branch in captionAndDel.
        if (photoType == 300) {
            photoType = 1
        }
        // For type 12 the filter list is hidden, so only the original can be uploaded.
        if (photoType == 12) {
            rvFilter.gone()
        }

        if (imagePathOrUrl.isEmpty()) {
            finish()
        }

        tvEditCaption.click {
            showEditCaptionDialog()
        }
        tvPhotoCaption.click {
            showEditCaptionDialog()
        }
        rvFilter.fixInsetsByPadding(WindowInsetsEdge.CONTENT)
        initGuide()
        initFilterList()
        // The button state is set only after tvUpload has been assigned above, and the GPU view
        // gets its image before any GPU filter can be picked.
        updateBtnState()
        updateCaptionInfo()
        initGPUImage()
        loadImage(imagePathOrUrl)
    }

    /**
     * The guide appears until every step is completed; the flag is stored only in the all-done
     * callback, so an interrupted guide shows again next time.
     */
    private fun initGuide() {
        if (SharedPreferenceUtil.get("photoFilterGuideIsDone", false)) {
            return
        }
        GuideHelper.with(this)
            .addProvider(PhotoFilterGuideProvider(rvFilter))
            .setAllDoneCallback {
                SharedPreferenceUtil.put("photoFilterGuideIsDone", true)
            }
            .show()
    }

    private fun saveFilterImage() {
        showLoading()
        // A new local photo with no filter is compressed straight from its source file, with no
        // temp file.
        if (imageAttachId.isEmpty() && isOriginal) {
            compressorPhoto(File(imagePathOrUrl))
            return
        }
        val selectedFilter = photoFilterAdapter.getSelectItem()
        // An AI filter is selected but its result has not arrived yet. For example, the user picks
        // AI type 3 and the request fails, so aiResultType stays -1, which is not 3; nothing is
        // uploaded and the loading indicator is removed.
        if (selectedFilter.type == 1 && aiResultType != selectedFilter.filterType) {
            dismissLoading()
            return
        }
        // The unfiltered original of an existing photo never reaches this point, because
        // updateBtnState disables the button in that case. So the file comes either from a GPU
        // capture or from the AI temp file.
        lifecycleScope.launch(Dispatchers.IO) {
            val photoTemp = if (isGPUProgress) {
                val fileTemp = getFilterTempFile(false)
                val bitmap =
                    if (imageAttachId.isNotEmpty() && gpuImageSize != null) {
                        // Remote images are captured at the size recorded in initGPUImage;
                        // otherwise capture uses the view's own size.
                        gpuPhotoFilter.capture(gpuImageSize?.first!!, gpuImageSize?.second!!)
                    } else {
                        gpuPhotoFilter.capture()
                    }
                FileOutputStream(fileTemp).use { bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                fileTemp
            } else {
                // Reuses the file requestAi wrote. Type 6 results were saved as .gif and all
                // others as .jpg, so the extension has to be chosen the same way here.
                getFilterTempFile(photoFilterAdapter.getSelectItem().filterType == 6)
            }
            compressorPhoto(photoTemp)
        }
    }

    private fun initFilterList() {
        // Position 0 is the original. After the handler for the filter's type runs, the button is
        // refreshed because isOriginal may have changed.
        photoFilterAdapter.setItemClickListener { position, filter ->
            isOriginal = position == 0
            when (filter.type) {
                2 -> {
                    requestGPU(filter.filterType)
                }

                1 -> {
                    requestAi(filter.filterType)
                }

                0 -> {
                    loadImage(imagePathOrUrl)
                }
            }
            updateBtnState()
        }
        rvFilter.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvFilter.adapter = photoFilterAdapter
        rvFilter.addLinearItemDecoration(
            isHorizontal = true,
            size = 16.dp2Px(),
            includeEdge = true,
            forceDraw = true
        )
    }

    /**
     * The filter class is looked up by type in the FilterManager map and created by reflection.
     * For an unknown type the view keeps its previous filter. The image itself was already set in
     * initGPUImage, so only the filter changes here.
     */
    private fun requestGPU(type: Int) {
        gpuPhotoFilter.visible()
        ivPhotoFilter.gone()
        isGPUProgress = true
        val gpuFilter = FilterManager.instance.filerClass[type]?.newInstance() as GPUImageFilter?
        if (gpuFilter != null) {
            gpuPhotoFilter.setFilter(gpuFilter)
        }
    }

    private fun requestAi(type: Int) {
        // Reset first so saveFilterImage refuses to upload until this particular request succeeds.
        aiResultType = -1
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        multipart.addFormDataPart("_all_passthrough", "1")
        // A new local photo is sent as base64 of its bytes; an existing photo is sent by its
        // address.
        if (imageAttachId.isEmpty()) {
            val base64 =
                Base64.encodeToString(File(imagePathOrUrl).readBytes(), Base64.DEFAULT)
            multipart.addFormDataPart("originFileBase64", base64)
        } else {
            multipart.addFormDataPart("originPhotoUrl", imagePathOrUrl)
        }
        multipart.addFormDataPart("modelType", type.toString())
        // Model type 5 also sends a gender, and couple or unmatched genders are sent as female.
        // The logged-in user must exist here.
        if (type == 5) {
            val user = UserManager.instance.user!!
            val gender = user.gender
            multipart.addFormDataPart(
                "gender", when {
                    TypeConfig.instance.isCouple(gender) -> "female"
                    TypeConfig.instance.isFemale(gender) -> "female"
                    TypeConfig.instance.isMale(gender) -> "male"
                    else -> "female"
                }
            )
        }
        // type 6 produces an animated result, saved as gif
        if (type == 6) {
            // Both calls feed the same chain. On success the base64 body is decoded into the
            // shared temp file, and aiResultType is set only after the write. The file is then
            // shown with caching off, because the file name is reused for every result and a
            // cached copy would show the previous one.
            ApiService.api.eyeFlashing(multipart.build())
        } else {
            ApiService.api.aiCartoon(multipart.build())
        }
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(success = {
                    val photoByte = Base64.decode(it, Base64.DEFAULT)
                    val photoTemp = getFilterTempFile(type == 6)
                    photoTemp.outputStream().use { stream -> stream.write(photoByte) }
                    aiResultType = type
                    loadImage(photoTemp.path, false)
                }, failure = {
                    ToastUtils.textToast(it.message)
                })
            )
    }

    /**
     * Always the same path, cacheDir/filter/photo_filter_temp.jpg or .gif, so each new result
     * overwrites the last; mkdirs creates the folder on first use.
     */
    private fun getFilterTempFile(isGif: Boolean): File {
        val path = cacheDir.absolutePath
        val fileName = "photo_filter_temp".plus(if (isGif) ".gif" else ".jpg")
        val outputFile = File("$path/filter", fileName)
        outputFile.parentFile?.mkdirs()
        return outputFile
    }

    /**
     * A remote image is fetched as a bitmap through Glide so its size can be recorded; a local
     * image is handed to GPUImage directly as a file.
     */
    private fun initGPUImage() {
        gpuPhotoFilter.setScaleType(GPUImage.ScaleType.CENTER_INSIDE)
        if (imageAttachId.isNotEmpty()) {
            Glide.with(this).asBitmap().load(imagePathOrUrl).into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    gpuImageSize = Pair(resource.width, resource.height)
                    gpuPhotoFilter.setImage(resource)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
        } else {
            gpuPhotoFilter.setImage(File(imagePathOrUrl))
        }
    }

    /**
     * Switching back to the ImageView clears isGPUProgress, so a later save takes the temp-file
     * path instead of a GPU capture.
     */
    private fun loadImage(path: String, enableCache: Boolean = true) {
        gpuPhotoFilter.gone()
        ivPhotoFilter.visible()
        isGPUProgress = false

        if (enableCache) {
            Glide.with(this)
                .load(path)
                .into(ivPhotoFilter)
        } else {
            Glide.with(this)
                .load(path)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(ivPhotoFilter)
        }
    }

    /**
     * Enabled for any new local photo, or for an existing photo once a filter is chosen. For
     * example, with a non-empty attachId and isOriginal true, enable is false || false, so the
     * button is disabled and an unchanged photo cannot be re-uploaded.
     */
    private fun updateBtnState() {
        val enable = imageAttachId.isEmpty() || !isOriginal
        tvUpload?.apply {
            isEnabled = enable
            setTextColor(
                color(if (enable) com.ralrofen.libs.R.color.text_theme else com.ralrofen.common.R.color.text_sub_theme)
            )
        }
    }

    private fun compressorPhoto(file: File) {
        // Files for existing photos go straight to upload; local files go through CompressorPhoto,
        // and the first output file is uploaded.
        if (imageAttachId.isNotEmpty()) {
            uploadImage(file)
        } else {
            CompressorPhoto().start(this, listOf(file.path)) { files ->
                if (files.isNotEmpty()) {
                    uploadImage(files[0])
                }
            }
        }
    }

    /**
     * Sends the file plus photoType as form parts. On success the first returned photo continues
     * the chain; the same-photo error code gets its own message.
     */
    private fun uploadImage(file: File) {
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        val requestFile: RequestBody = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        multipart.addFormDataPart("file", file.name, requestFile)
        multipart.addFormDataPart("photoType", photoType.toString())
        ApiService.api.uploadPicture(multipart.build().parts)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(success = {
                    captionAndDel(it[0])
                }, failure = {
                    dismissLoading()
                    if (it.code == ErrorCode.ERROR_UPLOAD_SAME_PHOTO.code) {
                        ToastUtils.textToast(string(R.string.label_upload_same_photo_tip))
                    } else {
                        ToastUtils.textToast(it.message)
                    }
                })
            )
    }

    private fun captionAndDel(photo: PhotoEntity) {
        val user = UserManager.instance.user
        val photos = user?.photos
        // Worked out from the cached list before anything is added to it; a missing user or an
        // empty list both count as a first upload.
        val isFirstUpload = photos.isNullOrEmpty()
        val captionSuccess = {
            if (captionInfo.isNotEmpty()) {
                photo.about = captionInfo
            }
            when (photoType) {
                1 -> {
                    // the first uploaded photo becomes the avatar
                    if (isFirstUpload) {
                        photo.avatar = true
                        UserManager.instance.user?.photos?.add(0, photo)
                        EventBusHelper.post(ChangeAvatarEvent())
                    } else {
                        UserManager.instance.user?.photos?.add(photo)
                    }
                }
                2 -> {
                    UserManager.instance.user?.privateAlbum?.add(photo)
                }
                9 -> {
                    UserManager.instance.user?.luxuryAlbum?.add(photo)
                }
                12 -> {
                    UserManager.instance.user?.petAlbum?.add(photo)
                }
            }
            EventBusHelper.post(
                PhotoUploadSuccessEvent(
                    photo = photo,
                    type = photoType
                )
            )
            dismissLoading()
            finish()
        }
        // The caption is set on the new attachId first, then the old photo is deleted, then the
        // cache is updated. Both steps continue in their done callbacks, so a failed caption
        // update or delete does not stop the upload from completing.
        setCaptionText(attachId = photo.attachId, done = { deletePhoto(captionSuccess) })
    }

    override fun onBackPressed() {
        discardDialog {
            super.onBackPressed()
        }
    }

    /**
     * With no filter applied, the action runs at once; otherwise it runs only if the user confirms
     * discarding, and cancel does nothing.
     */
    private fun discardDialog(right: () -> Unit) {
        if (isOriginal) {
            right.invoke()
        } else {
            CustomAlertDialog(
                this,
                title = string(R.string.label_photo_filter_discard),
                content = string(R.string.label_photo_filter_discard_tips),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                rightText = string(com.ralrofen.common.R.string.label_discard),
                leftAction = {
                },
                rightAction = {
                    right.invoke()
                }
            ).show()
        }
    }

    /**
     * An empty caption skips the request. done runs from the done callback, so the chain continues
     * whether the update succeeds or fails.
     */
    private fun setCaptionText(attachId: String, done: () -> Unit) {
        if (captionInfo.isEmpty()) {
            done.invoke()
            return
        }
        val params = mapOf(
            "about" to captionInfo,
            "attachId" to attachId
        )
        showLoading()
        ApiService.api.updatePhotoInfo(params)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    success = {
                    },
                    failure = {
                    },
                    done = {
                        dismissLoading()
                        done.invoke()
                    }
                )
            )
    }

    /**
     * Only applies when replacing a photo. On success it removes the old entry from privateAlbum
     * for type 2 and from photos for every other type; delDone always runs from the done callback.
     */
    private fun deletePhoto(delDone: () -> Unit) {
        if (imageAttachId.isEmpty()) {
            delDone.invoke()
            return
        }

        ApiService.api.deletePhoto(imageAttachId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    success = {
                        if (photoType == 2) { // private album
                            UserManager.instance.user?.privateAlbum?.find {
                                it.attachId == imageAttachId
                            }?.let {
                                UserManager.instance.user?.privateAlbum?.remove(it)
                            }
                        } else {
                            UserManager.instance.user?.photos?.find {
                                it.attachId == imageAttachId
                            }?.let {
                                UserManager.instance.user?.photos?.remove(it)
                            }
                        }
                    },
                    failure = {
                    },
                    done = {
                        delDone.invoke()
                    }
                )
            )
    }

    private fun showEditCaptionDialog() {
        EditCaptionDialog(
            context = this,
            lifecycleOwner = this,
            oldCaption = captionInfo
        ) {
            // A null result leaves the current caption unchanged.
            if (it != null) {
                captionInfo = it
                updateCaptionInfo()
            }
        }.show()
    }

    /**
     * When needCaption is false everything is hidden. Otherwise an empty caption shows the edit
     * prompt, and a non-empty one shows the text inside its scroll view.
     */
    private fun updateCaptionInfo() {
       tvPhotoCaption.text = captionInfo
        tvEditCaption.visible(tvPhotoCaption.text.isEmpty() && needCaption)
        tvPhotoCaption.visible(tvPhotoCaption.text.isNotEmpty() && needCaption)
        scrollCaption.visible(tvPhotoCaption.text.isNotEmpty() && needCaption)
    }

}
