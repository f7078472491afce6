/*
 * Builds a screen where the user writes a text entry and attaches either photos or one video, then
 * posts it as a jokes timeline item. Picks come back from the gallery through onActivityResult
 * into handelResult. Images then go through a photo editor, whose results arrive either as a
 * ClipPhotoEvent or through the MediaPicker callback. A video pick instead sets videoPath.
 * changeSelectVideoPhoto merges results into the photos list and switches between the photo grid
 * and the video group. On save, saveInfo either uploads the video through UploadVideoHelper, whose
 * success callback calls updateJokes, or it compresses and uploads local photos before calling
 * updateJokes. updateJokes posts the text with the comma-joined attachment ids, updates the cached
 * user, broadcasts events and finishes.
 */
package com.ralrofen.module_center.joke

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdateFriendlyJokeEvent
import com.ralrofen.common.event.UpdateJokesEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UploadVideoHelper
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoStoryGalleryAdapter

import java.io.File

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/edit_friendly_jokes")
class EditFriendlyJokesActivity : BaseActivity() {
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    private val etContent by bind<EditText>(R.id.etContent)
    private val ivVideoClover by bind<ImageView>(R.id.ivVideo)
    private val ivPlayVideo by bind<ImageView>(com.ralrofen.moment.R.id.ivPlayVideo)
    private val csVideoGroup by bind<ConstraintLayout>(R.id.cs_video_group)
    private val ivDeleteVideo by bind<ImageView>(R.id.ivDeleteVideo)

    /**
     * Mirrors the text field through the textChanged callback in initContent, and is the text that
     * updateJokes posts.
     */
    private var moreInfoContent = ""
    private var oldMoreInfoContent = ""
    private var videoPath = ""
    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    /**
     * Keeps the placeholder as its last element, and picked paths are inserted before it, so
     * lastIndex equals the number of real photos: ["a", "b", "photo_placeHolder"] has lastIndex 2.
     */
    private var photos = mutableListOf<String>("photo_placeHolder")
    /**
     * Snapshot of photos taken in initPhotos; backCall compares the live list against it to detect
     * unsaved photo changes.
     */
    private var oldPhotos = mutableListOf<String>()
    /**
     * Index 0 supplies the cover of a network video, and deleteTip removes entries by grid
     * position.
     */
    private var attachments = mutableListOf<AttachmentEntity>()
    private var btnDone: TextView? = null
    private var videoDuration = 0L
    private var videoHeight = 0
    private var videoWidth = 0
    private var videoCoverBitmap: Bitmap? = null
    private var photoVideoChange = false
    private var oldPhotoNumber = 0
    /**
     * Requires a logged-in user: a null user makes the non-null assertion throw when the activity
     * is constructed.
     */
    private var userInfo = UserManager.getInstance().getUser()!!

    /**
     * Gets its cover and video from showVideoImage and its callback from initView; saveInfo
     * triggers the upload.
     */
    private val uploadVideoHelper = UploadVideoHelper(this)

    override fun getLayoutId(): Int = R.layout.activity_edit_friendly_jokes

    override fun onBackPressed() {
        backCall()
    }

    /**
     * Asks before leaving when the text is non-blank and differs from the initial text, or when
     * photos differs from the snapshot. Adding one photo turns ["photo_placeHolder"] into ["p",
     * "photo_placeHolder"], so the dialog shows. Picking only a video leaves photos unchanged, so
     * that case finishes directly.
     */
    private fun backCall() {
        if ((etContent.text.toString().isNotBlank() && oldMoreInfoContent != etContent.text.toString()) || oldPhotos != photos) {
            CustomAlertDialog.getDiscardDialog(this) {
                finish()
            }.show()
        } else {
            finish()
        }
    }

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        // Registered before the content is set, so onPhotoCropEvent can receive ClipPhotoEvent.
        EventBusHelper.register(this)
    }

    override fun initView() {
        with(toolbar) {
            left(CommonR.drawable.icon_back).click { backCall() }
            // right() may return null, which is why checkSaveBtn reaches btnDone through a safe
            // call.
            btnDone = right(getString(CommonR.string.label_save_down), font = com.ralrofen.libs.R.font.mm_hind_medium)?.apply {
                click {
                    saveInfo()
                }
            }
        }
        tvTitle.text = string(CommonR.string.edit_profile_friendly_jokes)

        etContent.hint = string(CommonR.string.edit_profile_friendly_jokes_hint)
        initContent()
        // Runs after btnDone is assigned, so the save button starts out disabled.
        checkSaveBtn(false)

        initPhotos()
        ivPlayVideo.click { goPlayVideo(videoUri = videoPath) }
        ivDeleteVideo.click {
            CustomAlertDialog(
                context = this,
                content = string(R.string.label_delete_video_tip),
                leftText = string(CommonR.string.label_cancel),
                rightText = string(CommonR.string.label_YES),
                leftAction = {
                },
                rightAction = {
                    deleteVideo()
                }
            ).show()
        }

        // On success, the uploaded video's attachment id is posted with the text. On failure, only
        // the loading indicator is dismissed and the user stays on the screen.
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {
                showLoading()
            }

            override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                dismissLoading()
                updateJokes(entity.videoAttachId)

            }

            override fun onFailed(e: Exception) {
                dismissLoading()
            }
        })

        // With isInit true and no video, this only shows the grid and returns, leaving the save
        // button disabled as set above.
        changeSelectVideoPhoto(null, true)
    }

    /**
     * Clearing the path first makes changeSelectVideoPhoto switch back to the photo grid and
     * re-evaluate the save button.
     */
    fun deleteVideo() {
        videoPath = ""
        changeSelectVideoPhoto(null)
        photoVideoChange = true
    }

    private fun initContent() {
        oldMoreInfoContent = moreInfoContent
        etContent.setText(moreInfoContent)
        etContent.setHintTextColor(etContent.color(CommonR.color.text_hint_color))
        // Save is enabled only when the trimmed text reaches MIN_INPUT_LENGTH: 49 visible
        // characters surrounded by spaces still keep it disabled.
        etContent.wrapperContent(this, {
            minCount = MIN_INPUT_LENGTH
            maxCount = MAX_INPUT_LENGTH
        }, textChanged = {
            moreInfoContent = it.toString()
            checkSaveBtn(moreInfoContent.trim().length >= MIN_INPUT_LENGTH)
            true
        })

        // Let the text field scroll itself instead of its parent while it overflows
        etContent.setOnTouchListener { view, event ->
            if (view?.id == R.id.etContent) {
                // Parent interception is blocked only while the text has more lines than maxLines.
                // It is released again on ACTION_UP.
                if (etContent.lineCount > etContent.maxLines) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    if (event?.action == MotionEvent.ACTION_UP) {
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            // Returning false leaves the EditText's own touch handling, such as cursor placement
            // and scrolling, in effect.
            return@setOnTouchListener false
        }

    }

    /**
     * Maps the flag to an enabled state and a text color: the theme color when valid, grey
     * otherwise.
     */
    private fun checkSaveBtn(isContentSuccess: Boolean) {
        val isSuccess = if (isContentSuccess) Pair(true, CommonR.color.text_theme) else Pair(false, CommonR.color.color_888888)
        btnDone?.let {
            it.isEnabled = isSuccess.first
            it.setTextColor(it.context.color(isSuccess.second))
        }
    }

    private fun initPhotos() {
        // Snapshot taken before any edits, including the placeholder. backCall compares against
        // it.
        oldPhotos.addAll(photos)
        oldPhotoNumber = photos.size
        // The adapter is limited to MAX_SELECT_PHOTOS items and calls back for the add tile, item
        // taps and deletions.
        photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS, true).apply {
            setList(photos)
            setAddItemClick {
                jumpAddPhoto()
            }
            setItemClick { position ->
                val preList = photos.subList(0, photos.lastIndex).map { PhotoEntity(url = it) }.toMutableList() as ArrayList<PhotoEntity>
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(preList))
                    // A negative position is clamped to 0, so the browser always opens on a valid
                    // index.
                    withInt("index", if (position < 0) 0 else position)
                    withString("user_entity", JsonUtil.toJson(UserManager.getInstance().getUser()))
                    withBoolean("is_preview", true)
                    withString("OPEN_FROM", "open_from_more_info_edit")
                }
            }

            setDeleteClick { tag, position ->
                deleteTip(tag, position)
            }
        }
        // Lays the photos out in a 3-column grid with 5dp spacing both ways.
        rvPhotos.layoutManager = GridLayoutManager(this, 3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(5.dp2Px(), 5.dp2Px())

    }

    /**
     * After confirmation, removes the photo by its path from the adapter and from photos. It also
     * removes the attachment at the same position, but only if that index exists. It then
     * re-evaluates save from the trimmed text.
     */
    private fun deleteTip(tag: String, position: Int) {
        CustomAlertDialog(
            context = this,
            content = string(R.string.label_delete_photo_tip),
            leftText = string(CommonR.string.label_cancel),
            rightText = string(CommonR.string.label_yes),
            rightAction = {
                photoAdapter?.remove(tag)
                photos.remove(tag)
                if (attachments.isNotEmpty() && position < attachments.size) {
                    attachments.removeAt(position)
                }
                checkSaveBtn(moreInfoContent.trim().length >= MIN_INPUT_LENGTH)
                photoVideoChange = true
            }
        ).show()
    }

    private fun saveInfo() {
        // A selected video takes precedence, and any photos are not uploaded. The upload result is
        // handled by the callback set in initView.
        if (videoPath.isNotEmpty()) {
            uploadVideoHelper.upload()
        } else {
            uploadPhotoAndUpdate()
        }
    }

    private fun updateJokes(attachIds: String? = null) {
        showLoading()
        // An empty id string becomes null through takeIf, so a post without attachments sends no
        // ids.
        ApiService.api.postJokesTimeline(moreInfoContent, attachIds?.takeIf { it.isNotEmpty() })
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber<TimeLineEntity>(
                        onSuccess = {
                            dismissLoading()
                            userInfo.friendlyJoke = moreInfoContent
                            userInfo.friendlyJokeCnt += 1
                            UserManager.getInstance().setUser(userInfo)
                            EventBusHelper.post(UpdateFriendlyJokeEvent(moreInfoContent, userInfo.friendlyJokeCnt))
                            EventBusHelper.post(UpdateJokesEvent())
                            finish()
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        },
                        onComplete = {
                            dismissLoading()
                        }
                    )
                )
    }

    /**
     * Only existing local files are uploaded, so the placeholder and non-file paths are skipped.
     * If no such file is found, the text is posted without attachments.
     */
    private fun uploadPhotoAndUpdate() {
        val photoPaths = arrayListOf<String>()
        photos.forEach {
            if (it != "photo_placeHolder" && File(it).isFile) {
                photoPaths.add(it)
            }
        }
        if (photos.isNotEmpty() && photoPaths.isNotEmpty()) {
            showLoading()
            // Compresses the files and uploads the built multipart parts. The returned photo
            // entities are passed to updateFriendlyJokes, and an upload error only dismisses
            // loading.
            CompressorPhoto().startByBody(this, photoPaths) { itPart ->
                ApiService.api.uploadFile(itPart.build().parts)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber<List<PhotoEntity>>(this,
                        {
                            dismissLoading()
                            updateFriendlyJokes(it)
                        },
                        {
                            dismissLoading()
                        }))
            }

        } else {
            updateFriendlyJokes(null)
        }
    }

    /**
     * Joins the attachment ids with commas and strips the trailing one: ids 11 and 12 give
     * "11,12," and then "11,12". A null or empty list yields "", which updateJokes sends as null.
     */
    fun updateFriendlyJokes(photoEntity: List<PhotoEntity>?) {

        val attachmentBuild = StringBuilder()
        photoEntity?.forEach {
            attachmentBuild.append(it.attachId).append(",")
        }
        updateJokes(if (attachmentBuild.isNotEmpty()) attachmentBuild.removeSuffix(",").toString() else "")
    }

    private fun jumpAddPhoto() {
        // Remaining slots are the maximum minus the number of real photos: with 2 photos, 6 - 2 =
        // 4.
        val selectPhotoSize = MAX_SELECT_PHOTOS - photos.lastIndex
        PermissionHelper.requestByPhoto(this) {
            // Request code 10001 is matched in onActivityResult. Select types 1 and 2 match the
            // image and video branches in handelResult.
            go("/common/gallery", this, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", selectPhotoSize)
                withIntegerArrayList("select_type", arrayListOf(1, 2))
                withInt("min_duration", 11)
                withInt("max_duration", 60)
                withBoolean("trimmable", true)
            }
        }
    }

    private fun showVideoImage() {
        // A network video takes its cover from the first attachment, and UploadVideoHelper is not
        // configured on this path.
        if (URLUtil.isNetworkUrl(videoPath)) {
            if (attachments.isNotEmpty()) {
                ivVideoClover.load(attachments[0].url)
            }
        } else {
            // failures while reading the local video are ignored
            val exceptionHandler = CoroutineExceptionHandler { _, _ ->
            }
            CoroutineScope(Dispatchers.Main + exceptionHandler).launch(Dispatchers.Main) {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                try {
                // Only opening the source runs on the IO dispatcher. The frame and metadata are
                // read on the main thread.
                withContext(Dispatchers.IO) {
                    mediaMetadataRetriever.setDataSource(videoPath)
                }
                videoCoverBitmap = mediaMetadataRetriever.frameAtTime
                val duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                videoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
                        ?: 0
                videoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
                        ?: 0
                // The duration is read in milliseconds and converted to whole seconds by integer
                // division: "15500" becomes 15.
                videoDuration = (duration?.toInt() ?: 0) / 1000L
                } finally {
                    // Runs even when reading fails, so the retriever is released on every path.
                    mediaMetadataRetriever.release()
                }
                ivVideoClover.load(videoCoverBitmap)
                if (videoCoverBitmap != null) {
                    // A cover is set only when a frame was extracted, but the video itself is
                    // always handed over.
                    uploadVideoHelper.setCover(videoCoverBitmap!!)
                }
                uploadVideoHelper.setVideo(videoPath, videoDuration, videoWidth, videoHeight)
            }
        }
    }

    /**
     * In video mode, this hides the grid and loads the cover. In photo mode, it merges new paths,
     * skips duplicates with a toast and refreshes the adapter. Unless isInit is set, the save
     * button is re-evaluated from the untrimmed text length.
     */
    private fun changeSelectVideoPhoto(photoPathList: List<String>?, isInit: Boolean = false) {
        if (videoPath.isNotEmpty()) {
            rvPhotos.gone()
            csVideoGroup.visible()
            showVideoImage()
        } else {
            rvPhotos.visible()
            csVideoGroup.gone()
            if (photoPathList.isNullOrEmpty()) {
                if (!isInit) {
                    checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
                }
                return
            }

            photoPathList.forEach { photo ->
                if (photos.contains(photo)) {
                    ToastUtils.textToast(CommonR.string.moment_photo_has_exist)
                } else {
                    // Inserts before the placeholder: add(1, "b") on ["a", "photo_placeHolder"]
                    // gives ["a", "b", "photo_placeHolder"].
                    photos.add(photos.lastIndex, photo)
                }
            }
            photoAdapter?.setList(photos)
        }

        if (!isInit) {
            checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
        }
    }

    /**
     * The type of the first asset decides the branch for the whole selection. A single image is
     * edited through the editPhoto route, and its result comes back as a ClipPhotoEvent. Several
     * images go through MediaPicker. A video uses only the first asset's path.
     */
    private fun handelResult(data: Intent?) {
        val assets = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
        val isImage = !assets.isNullOrEmpty() && assets.first().type == 1
        if (assets.isNullOrEmpty()) return
        when {
            isImage -> {
                //直接编辑
                if (assets.size == 1) {
                    ARouter.getInstance().build("/common/editPhoto").withString("edit_photo_url", assets[0].path).navigation()
                } else {
                    goNewEditPhoto(assets.map {
                        it.path
                    })
                }
            }
            assets.first().type == 2 -> {
                videoPath = assets.first().path
                changeSelectVideoPhoto(null)
            }
        }
        photoVideoChange = true
    }

    private fun goNewEditPhoto(choosePhotos: List<String>) {
        MediaPicker.with(this, this).byEdit()
            .setImagePathList(choosePhotos)
            .onResult {
                changeSelectVideoPhoto(it.mapNotNull { i -> i.imagePath })
            }.start()
    }

    /**
     * Delivered on the main thread. A null imagePath gives an empty list, which only re-evaluates
     * the save button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        changeSelectVideoPhoto(listOfNotNull(event.imageClipData.imagePath))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the gallery request started in jumpAddPhoto, and only when it was confirmed, is
        // handled.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            handelResult(data)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Hides the keyboard when a touch lands outside etContent, then dispatches the event as
        // usual.
        hideInputWhenTouchOtherView(this, ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * MIN_INPUT_LENGTH gates the save button, MAX_INPUT_LENGTH caps the text field, and
     * MAX_SELECT_PHOTOS caps both the grid and the gallery selection.
     */
    companion object {
        const val MAX_INPUT_LENGTH = 2000
        const val MAX_SELECT_PHOTOS = 6
        const val MIN_INPUT_LENGTH = 50
    }
}
