/*
 * Edits the signed-in user's body-shape story: a text of 200 to 2000 characters plus either a
 * photo grid or a single video, loaded from the cached user at start. The photo list keeps a
 * trailing "photo_placeHolder" entry for the add tile, and snapshots of the text and list are
 * compared in backCall to offer a discard dialog. Picked media arrives through onActivityResult,
 * the photo editor callback or a ClipPhotoEvent, and all of it passes through
 * changeSelectVideoPhoto, which switches between the grid and the video group. Saving branches on
 * videoPath into a video or photo upload, and both end in updateMoreInfo, which posts to the
 * server, writes the returned data into the cached user, posts UpdateMoreInfoStoryEvent and
 * finishes.
 */
package com.ralrofen.module_center.body

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Intent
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
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UploadVideoHelper
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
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

/**
 * 编辑body shape
 */
@Route(path = "/tabAppCenter/edit_body_shape")
class EditBodyShapeActivity : BaseActivity() {

    private val tvTitle by bind<TextView>(R.id.tvTitle)
    /**
     * Created by the toolbar in initView; while null, checkSaveBtn does nothing.
     */
    private var btnDone: TextView? = null
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    private val etContent by bind<EditText>(R.id.etContent)
    private val ivVideoClover by bind<ImageView>(R.id.ivVideo)
    private val ivPlayVideo by bind<ImageView>(com.ralrofen.moment.R.id.ivPlayVideo)
    private val csVideoGroup by bind<ConstraintLayout>(R.id.cs_video_group)
    private val ivDeleteVideo by bind<ImageView>(R.id.ivDeleteVideo)

    /**
     * Sent as "categoryName" in every update and carried by UpdateMoreInfoStoryEvent.
     */
    private var moreInfoStoryType = "bodyShapeStory"  //  更多信息模块类型
    /**
     * Kept in sync by the text callback in initContent and sent as the story content.
     */
    private var moreInfoContent = ""  //  更多信息文本

    private var oldMoreInfoContent = "" //  旧的文本
    /**
     * Either the stored video's URL or a local path from the gallery; empty means photo mode, and
     * saveInfo branches on it.
     */
    var videoPath = ""
    /**
     * The placeholder must stay last, because new photos are inserted at lastIndex: ["a",
     * "photo_placeHolder"] plus "b" gives ["a", "b", "photo_placeHolder"].
     */
    private var photos = mutableListOf("photo_placeHolder")  //  更多信息 图片列表
    /**
     * Filled once in initPhotos and compared element by element with photos in backCall.
     */
    private var oldPhotos: MutableList<String> = mutableListOf()
    private var oldPhotoNumber = 0

    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    /**
     * Server entries for photos already stored; their ids become attachIds on save, and deleteTip
     * removes from it by grid position.
     */
    private var attachments: MutableList<AttachmentEntity> = mutableListOf()  //  图片缓存列表

    /**
     * Read once with !!, so a logged-in user is required; this same object is changed and written
     * back on save.
     */
    private val userInfo: UserEntity = UserManager.getInstance().user!!

    private val uploadVideoHelper = UploadVideoHelper(this)

    private var photoVideoChange = false
    /**
     * Both dimensions come from the video metadata in showVideoImage and go to setVideo; 0 when
     * missing.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_body_shape
    }

    override fun onBackPressed() {
        backCall()
    }

    /**
     * The text counts as changed only when it is non-blank and differs, so clearing it alone skips
     * the dialog; any difference in the photo list also triggers it.
     */
    private fun backCall() {
        val newContent = etContent.text.toString()
        if ((newContent.isNotBlank() && oldMoreInfoContent != newContent) || oldPhotos != photos) {
            //   提示用户是否保存当前编辑信息
            CustomAlertDialog.getDiscardDialog(
                this,
                btnDone?.isEnabled ?: false,
                rightAction = {
                    //点击保存,检查保存按钮是否可用
                    val saveView = btnDone
                    if (saveView != null && saveView.isEnabled) {
                        // Runs the click set in initView, that is saveInfo, only when the button
                        // is enabled.
                        saveView.performClick()
                    }
                },
                leftAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        // Registers for onPhotoCropEvent before the views are set up.
        EventBusHelper.register(this)
    }

    override fun initView() {
        // The toolbar is built first so btnDone exists before checkSaveBtn(false) below.
        getToolbar().apply {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                backCall()
            }
            btnDone = right(getString(com.ralrofen.common.R.string.label_save_down), font = com.ralrofen.libs.R.font.mm_hind_medium)?.apply {
                click {
                    saveInfo()
                }
            }
        }

        // Must run before initPhotos, which skips stored photos when a video exists, since the
        // story attachments then hold the cover. Only the first video is used.
        if (userInfo.bodyShapeStory.videoAttachments.isNotEmpty()) {
            videoPath = userInfo.bodyShapeStory.videoAttachments[0].url
        }

        tvTitle.text = string(com.ralrofen.common.R.string.edit_profile_body_shape_story_title)
        etContent.hint = string(com.ralrofen.common.R.string.edit_profile_body_shape_story_hint)
        initContent()
        // Save starts disabled; the text callback and later media changes are what enable it.
        checkSaveBtn(false)
        initPhotos()

        ivPlayVideo.click {
            // Plays whatever videoPath holds, remote URL or local file.
            goPlayVideo(videoUri = videoPath)
        }

        ivDeleteVideo.click {
            CustomAlertDialog(
                this,
                message = string(R.string.label_delete_video_tip),
                positiveTxt = string(com.ralrofen.common.R.string.label_YES),
                negativeTxt = string(com.ralrofen.common.R.string.label_cancel),
                cancelable = false,
                negativeClick = {},
                positiveClick = {
                    deleteVideo()
                }
            ).show()
        }

        // On success the uploaded cover and video ids are saved through uploadVideoInfo; on
        // failure only the loading view is closed.
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {
                showLoading()
            }

            override fun onSuccess(uploadEntity: UploadVideoHelper.UploadEntity) {
                dismissLoading()
                uploadVideoInfo(uploadEntity.coverUrl, uploadEntity.coverAttachId, uploadEntity.videoPath, uploadEntity.videoAttachId)
            }

            override fun onFailed(e: Exception) {
                dismissLoading()
            }

        })
        // isInit leaves the save button as set above and picks which group to show, loading the
        // thumbnail in video mode.
        changeSelectVideoPhoto(null, true)
    }

    /**
     * Switches back to the grid. When the stored story had a video, its attachments (the cover)
     * are dropped from both the cached story and the local list, and the grid is cut back to the
     * placeholder.
     */
    fun deleteVideo() {
        videoPath = ""
        changeSelectVideoPhoto(null)
        if (userInfo.bodyShapeStory.videoAttachments.isNotEmpty()) {
            userInfo.bodyShapeStory.attachments.clear()
            attachments.clear()
            // Keeps only the placeholder entry.
            photos.removeAll {
                it != "photo_placeHolder"
            }
        }
        photoVideoChange = true
    }

    private fun initContent() {
        moreInfoContent = userInfo.bodyShapeStory.content
        oldMoreInfoContent = moreInfoContent
        etContent.setText(moreInfoContent)
        etContent.setHintTextColor(etContent.color(com.ralrofen.common.R.color.text_hint_color))
        // Save is enabled only for lengths 200..2000: 199 characters leaves it disabled, 200
        // enables it.
        etContent.wrapperContent(this, {
            minCount = MIN_INPUT_LENGTH
            maxCount = MAX_INPUT_LENGTH
        }, { editable ->
            moreInfoContent = editable.toString()
            checkSaveBtn(moreInfoContent.length in MIN_INPUT_LENGTH..MAX_INPUT_LENGTH)
            true
        })
        // When the text overflows its lines, the parent is told not to intercept so the field
        // scrolls itself; this is released on ACTION_UP. Returning false lets the field still
        // handle the touch.
        etContent.setOnTouchListener { view, motionEvent ->
            if (view != null && view.id == R.id.etContent) {
                if (canVerticalScroll(etContent)) {
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                    if (motionEvent?.action == MotionEvent.ACTION_UP) {
                        view.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            false
        }
    }

    /**
     * 判断EditText是否可以垂直滑动
     *
     * @param editText 要判断的EditText
     * @return true:可以滚动   false:不可以滚动
     */
    private fun canVerticalScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    companion object {
        const val MIN_INPUT_LENGTH = 200
        const val MAX_INPUT_LENGTH = 2000
        const val MAX_SELECT_PHOTOS = 6
    }

    /**
     * Maps the condition to the enabled state plus a matching text colour.
     */
    private fun checkSaveBtn(condition: Boolean) {
        val (enable, colorRes) =
            if (condition) {
                Pair(true, com.ralrofen.common.R.color.text_theme)
            } else {
                Pair(false, com.ralrofen.common.R.color.color_888888)
            }
        btnDone?.let {
            it.isEnabled = enable
            it.setTextColor(it.context.color(colorRes))
        }
    }

    private fun initPhotos() {
        if (videoPath.isEmpty()) {
            // Stored photo URLs go before the placeholder, in the same order as attachments, which
            // deleteTip relies on.
            photos.addAll(0, userInfo.bodyShapeStory.attachments.map { it.url })
        }
        // The snapshot is taken after loading, so an untouched grid equals oldPhotos.
        oldPhotos.addAll(photos)
        oldPhotoNumber = photos.size
        // Copied even in video mode, where it holds the cover entry.
        attachments.addAll(userInfo.bodyShapeStory.attachments)
        photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS, true).apply {
            setList(photos)
            setAddItemClick {
                jumpAddPhoto()
            }
            setItemClick { index ->  //  预览图片
                val photoList = photos
                // subList drops the trailing placeholder: ["a", "b", "photo_placeHolder"] previews
                // a and b.
                val jsonList =
                    photoList.subList(0, photoList.lastIndex).map { PhotoEntity(url = it) }
                        .toMutableList() as ArrayList<PhotoEntity>
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(jsonList))
                    // A negative index is clamped to the first photo.
                    withInt("index", if (index < 0) 0 else index)  //  默认第0张图
                    withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                    withBoolean("is_preview", true)
                    withString(
                        "OPEN_FROM",
                        "open_from_more_info_edit"
                    )
                }
            }
            setDeleteClick { path, position ->  //  删除回调
                deleteTip(path, position)
            }
        }

        rvPhotos.apply {
            // Three columns with 5dp gaps.
            layoutManager = GridLayoutManager(this@EditBodyShapeActivity, 3)
            adapter = photoAdapter
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        }
    }

    /**
     * Removes by path from the grid and the list, and by position from attachments. Stored photos
     * hold the leading positions, so a later local photo's position is at or beyond
     * attachments.size and nothing is removed from it.
     */
    private fun deleteTip(path: String, position: Int) {
        CustomAlertDialog(
            this,
            message = string(R.string.label_delete_photo_tip),
            positiveTxt = string(com.ralrofen.common.R.string.label_yes),
            negativeTxt = string(com.ralrofen.common.R.string.label_cancel),
            positiveClick = {
                photoAdapter?.remove(path)  //  从列表中删除某张图
                photos.remove(path)
                if (attachments.isNotEmpty() && position < attachments.size) {  //  从缓存数据列表中删除
                    attachments.removeAt(position)
                }
                checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
                photoVideoChange = true
            }
        ).show()
    }

    private fun saveInfo() {
        // A non-empty videoPath saves as video; otherwise the grid is saved.
        if (videoPath.isNotEmpty()) {
            uploadVideoAndUpdate()
        } else {
            uploadPhotoAndUpdate()
        }
    }

    private fun uploadVideoAndUpdate() {
        //将视频和封面上传到服务器
        if (userInfo.bodyShapeStory.videoAttachments.isEmpty()) {
            uploadVideoHelper.upload()
        } else {
            // An unchanged URL reuses the stored ids without uploading: the cover is
            // attachments[0], and the video id is attachId, or id when attachId is empty.
            if (videoPath == userInfo.bodyShapeStory.videoAttachments[0].url) {
                //封面地址
                val coverUrl = userInfo.bodyShapeStory.attachments[0].url
                //封面id
                val coverAttachId = userInfo.bodyShapeStory.attachments[0].id
                //视频地址
                val videoUrl = userInfo.bodyShapeStory.videoAttachments[0].url
                //视频id，attachId为空时使用id
                var videoAttachId = userInfo.bodyShapeStory.videoAttachments[0].attachId
                if (videoAttachId.isEmpty()) {
                    videoAttachId = userInfo.bodyShapeStory.videoAttachments[0].id
                }
                uploadVideoInfo(coverUrl, coverAttachId, videoUrl, videoAttachId)
            } else {
                uploadVideoHelper.upload()
            }
        }
    }

    /**
     * Sends the content with the single cover id as attachIds and the video id as videoIds. On
     * success the story's attachments are replaced with the server list, and the first video entry
     * is updated, or created with videoAttachId as its id.
     */
    private fun uploadVideoInfo(coverUrl: String, coverAttachId: String, videoUrl: String, videoAttachId: String) {
        updateMoreInfo(
            mapOf(
                "categoryName" to moreInfoStoryType,
                "moreInfoData[content]" to moreInfoContent,
                "moreInfoData[attachIds]" to coverAttachId,
                "moreInfoData[videoIds]" to videoAttachId
            )
        ) {
            userInfo.bodyShapeStory.apply {
                content = moreInfoContent
                attachments.clear()
                attachments.addAll(it)

                if (videoAttachments.isNotEmpty()) {
                    videoAttachments[0].apply {
                        attachId = videoAttachId
                        this.coverUrl = coverUrl
                        url = videoUrl
                    }
                } else {
                    videoAttachments.add(
                        ProfileVideoEntity(
                            id = videoAttachId,
                            coverAttachId = coverAttachId,
                            url = videoUrl,
                        )
                    )
                }
            }
            // Writes the changed user back and tells listeners which category changed.
            UserManager.getInstance().setUser(userInfo)
            EventBusHelper.post(UpdateMoreInfoStoryEvent(moreInfoStoryType))
        }
    }

    /**
     * 更新更多信息中的body shape
     * @param params
     * @param onSuccess 更新数据成功回调
     */
    private fun updateMoreInfo(params: Map<String, String>, onSuccess:(list: List<AttachmentEntity>) -> Unit) {
        // Closed in onSuccess and onComplete. The caller's onSuccess runs before finish(), so its
        // cache updates happen before the screen closes; errors only show the message as a toast.
        showLoading()

        ApiService.api.updateMoreInfo(params).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                onSuccess = {
                    onSuccess(it.attachments)

                    dismissLoading()
                    finish()
                },
                onError = {
                    ToastUtils.textToast(it.message)
                },
                onComplete = {
                    dismissLoading()
                },
            ))
    }

    private fun uploadPhotoAndUpdate() {
        val uploadPhotos =
            photos.filter { it != "photo_placeHolder" && File(it).isFile }

        if (photos.isEmpty() || uploadPhotos.isEmpty()) {
            // With nothing new to upload, the save goes through with the existing ids only.
            updateBodyShape(null)
        } else {
            showLoading()
            //上传新的图片，压缩
            CompressorPhoto().startByBody(this, uploadPhotos) { multipartBuilder ->
                ApiService.api.uploadFile(multipartBuilder.build().parts)
                    .compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(
                            this@EditBodyShapeActivity,
                            onSuccess = {
                                dismissLoading()
                                updateBodyShape(it)
                            },
                            onError = {
                                dismissLoading()
                            }
                        ))
            }
        }
    }

    /**
     * Builds attachIds as the kept old ids followed by the new ones and joins them with commas:
     * old ["11", "12"] plus new ["20"] gives "11,12,20". On success the video list is cleared,
     * since a photo save replaces any video.
     */
    fun updateBodyShape(photoEntity: List<PhotoEntity>?) {
        //之前的图片id集合
        val oldAttachIds = attachments.filter { it.id.isNotEmpty() }.map { it.id }
        val attachIds = mutableListOf<String>()

        if (photoEntity.isNullOrEmpty()) {  //  没有新上传的图片
            attachIds.addAll(oldAttachIds)

        } else {  //  有添加新的图片，此时需要把新的数据追加到列表中
            val newAttachIds = photoEntity.map { it.attachId }
            attachIds.addAll(oldAttachIds)
            attachIds.addAll(newAttachIds)
        }

        updateMoreInfo(
            mapOf(
                "categoryName" to moreInfoStoryType,
                "moreInfoData[content]" to moreInfoContent,
                "moreInfoData[attachIds]" to attachIds.joinToString(",")
            )
        ) {
            userInfo.bodyShapeStory.apply {
                content = moreInfoContent
                attachments.clear()
                attachments.addAll(it)
                videoAttachments.clear()
            }
            UserManager.getInstance().setUser(userInfo)
            EventBusHelper.post(UpdateMoreInfoStoryEvent(moreInfoStoryType))
            finish()
        }
    }

    private fun jumpAddPhoto() {
        // lastIndex equals the number of real photos because the placeholder is last: 2 photos
        // give size 3, lastIndex 2, so 6 - 2 = 4 more can be picked.
        val maxSelectedSize = MAX_SELECT_PHOTOS - photos.lastIndex
        PermissionHelper.requestByPhoto(this) {
            // Opened with request code 10001, which onActivityResult checks. Types 1 and 2 are
            // allowed, matching the photo and video branches in handelResult.
            go(
                "/common/gallery",
                this@EditBodyShapeActivity,
                10001
            ) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", maxSelectedSize)
                withIntegerArrayList("select_type", arrayListOf(1,2))
                withInt("min_duration", 11)
                withInt("max_duration", 60)
                withBoolean("trimmable", true)
            }
        }
    }

    private fun showVideoImage() {
        // A remote video already has a server cover, taken from the first story attachment.
        if (URLUtil.isNetworkUrl(videoPath)) {
            if (userInfo.bodyShapeStory.attachments.isNotEmpty()) {
                ivVideoClover.load(userInfo.bodyShapeStory.attachments[0].url)
            }
        } else {
            // An unreadable path releases the retriever, shows a message and removes the video.
            // The empty handler swallows any other failure.
            CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> }).launch(Dispatchers.Main) {
                val mediaMetadataRetriever = MediaMetadataRetriever()
                try {
                    withContext(Dispatchers.IO) {
                        // Only opening the source runs on the IO dispatcher; the reads below stay
                        // on Main.
                        mediaMetadataRetriever.setDataSource(videoPath)
                    }
                } catch (e: Exception) {
                    mediaMetadataRetriever.release()
                    ToastUtils.textToast(e.message)
                    deleteVideo()
                    return@launch
                }

                // frameAtTime gives a frame or null; it becomes the thumbnail and the upload
                // cover.
                val path = mediaMetadataRetriever.frameAtTime
                val seconds = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                //  播放的宽度
                videoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                //  播放的高度
                videoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
                //  播放时长秒数
                val playSeconds = (seconds?.toInt() ?: 0) / 1000L
                // Released once every value is read, before the frame is used.
                mediaMetadataRetriever.release()

                ivVideoClover.load(path)

                // The cover is registered only when a frame exists; the video is always
                // registered, ready for a later upload().
                uploadVideoHelper.apply {
                    path?.let {
                        this.setCover(it)
                    }
                    this.setVideo(videoPath, playSeconds, videoWidth, videoHeight)
                }
            }
        }
    }

    /**
     * In video mode the grid is hidden and the thumbnail loaded. Otherwise new paths are added
     * before the placeholder, duplicates only raise a toast, and the adapter is refreshed. Outside
     * init, save is then rechecked against the minimum length.
     */
    private fun changeSelectVideoPhoto(photoPathList: List<String>?, isInit: Boolean = false) {
        if (videoPath.isNotEmpty()) {
            rvPhotos.gone()
            csVideoGroup.visible()
            //  显示缩略图
            showVideoImage()
        } else {
            rvPhotos.visible()
            csVideoGroup.gone()
            if (photoPathList.isNullOrEmpty()) {
                // An empty list still rechecks save, for example after deleteVideo.
                if (!isInit) {
                    checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
                }
                return
            }

            photoPathList.forEach {
                if (photos.contains(it)) {  //  表示列表中已经存在此图片
                    ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                } else {
                    photos.add(photos.lastIndex, it)  //  需要把图片添加到占位之前
                }
            }
            photoAdapter?.setList(photos)
        }
        if (!isInit) {
            checkSaveBtn(etContent.text.length >= MIN_INPUT_LENGTH)
        }
    }

    /**
     * The first asset's type decides: type 1 sends one photo to /common/editPhoto and several to
     * the multi-photo editor, and type 2 takes the first asset as the video and switches the view.
     */
    private fun handelResult(data: Intent?) {
        val extras = data?.extras
        extras?.getParcelableArrayList<AssetEntity>("selected_assets")?.let {
            if (it.isNotEmpty()) {
                if (it[0].type == 1) {
                    if (it.size == 1) {
                        ARouter.getInstance()
                            .build("/common/editPhoto")
                            .withString("edit_photo_url", it[0].path)
                            .navigation()
                    } else {
                        goNewEditPhoto(it.map { asset ->
                            asset.path
                        })
                    }
                } else if (it[0].type == 2) {
                    videoPath = it[0].path
                    changeSelectVideoPhoto(null)
                }
                photoVideoChange = true
            }
        }
    }

    private fun goNewEditPhoto(choosePhotos: List<String>) {
        MediaPicker.with(this, this).byEdit()
            .setImagePathList(choosePhotos)
            .onResult {
                // Edited results without an image path are dropped before being added.
                changeSelectVideoPhoto(it.mapNotNull { it2 -> it2.imagePath })
            }
            .start()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        // A null imagePath gives an empty list, which changes no photos.
        changeSelectVideoPhoto(listOfNotNull(event.imageClipData.imagePath))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the gallery request is handled.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            handelResult(data)
        }
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Runs on every touch before the normal dispatch, whose result is returned unchanged.
        hideInputWhenTouchOtherView(ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }
}
