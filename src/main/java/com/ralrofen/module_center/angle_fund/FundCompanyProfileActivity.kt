/*
 * Edits the company profile of an angel fund entry received through the intent and saves it back
 * to the server. The text fields and the category picker each set an is...Ok flag, and
 * checkSaveBtnState enables the save button only when every flag, including the media flag, is
 * true. Media is either a grid of photos, whose list always ends with a "photo_placeHolder" entry
 * for the add tile, or a single video shown in its own group; a non-empty videoPath selects video
 * mode. Saving uploads either the video through UploadVideoHelper or the new local photos through
 * the upload API, then sends the attachment ids together with the text fields. On success it
 * updates currentFund, posts UpdateAngelFundEvent and finishes.
 */
package com.ralrofen.module_center.angle_fund

import android.annotation.SuppressLint
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AngleFundResultEntity
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateAngelFundEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UploadVideoHelper
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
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

/**
 * The toolbar back icon and the system back key both go through showSaveDialog, which finishes at
 * once only when nothing differs from the stored fund.
 */
class FundCompanyProfileActivity : BaseActivity() {

    /**
     * The category dialog offers these entries, and the chosen string itself is stored in
     * categoryStr and sent. A stored category that is not in this list makes the dialog open with
     * index -1.
     */
    private val categoryList = arrayOf(
        "Tech and Software",
        "E-Commerce and Online Retail",
        "Healthcare and Biotechnology",
        "Renewable Energy and Clean Tech",
        "FinTech,Tourism Hospitality",
        "Social Enterprises and Impact Ventures",
        "Manufacturing and Product Development",
        "Agriculture and Agribusiness",
        "Other")

    private val etCompany : EditText by bind(R.id.etCompany)
    private val tvCategory : TextView by bind(R.id.tvCategory)
    private val etProject : EditText by bind(R.id.etProject)
    private val etReason : EditText by bind(R.id.etReason)
    private val etDescription : EditText by bind(R.id.etDescription)
    private val rvPhotos : RecyclerView by bind(R.id.rv_photos)
    private val csVideoGroup : ConstraintLayout by bind(R.id.cs_video_group)
    private val ivVideoClover: ImageView by bind(R.id.ivVideo)
    private val ivDeleteVideo: ImageView by bind(R.id.ivDeleteVideo)
    /**
     * Assigned from the toolbar in initView, so checkSaveBtnState and the click listener reach it
     * through safe calls.
     */
    private var btnDone : TextView? = null

    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    /**
     * An empty value means photo mode. Otherwise it holds either the stored ".mp4" URL found by
     * initContent or a local path picked in the gallery.
     */
    private var videoPath = ""

    private var categoryStr = ""

    /**
     * The placeholder stays last because real photos are inserted at lastIndex, so lastIndex
     * equals the number of real photos. For example, [A, B, placeholder] has lastIndex 2.
     */
    private var photos: MutableList<String> = mutableListOf("photo_placeHolder")
    /**
     * Stored id/url pairs that a photo-mode save sends again. deleteTip removes entries by grid
     * position, so their order must match the order of photos.
     */
    private val attachments = mutableListOf<AttachmentEntity>()

    private val uploadVideoHelper = UploadVideoHelper(this)
    /**
     * Read from the local video's metadata in showVideoImage, and 0 when a key is missing.
     */
    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * All flags start false. The save button stays disabled until each one has been set true.
     */
    private var isCompanyOk = false
    private var isCategoryOk = false
    private var isProjectOk = false
    private var isReasonOk = false
    private var isDescriptionOk = false
    private var isMediaOk = false

    /**
     * Replaced by the intent extra in initView. It is changed in place only after a save succeeds.
     */
    private var currentFund = AngleFundResultEntity()

    override fun getLayoutId(): Int = R.layout.activity_fund_company_profile

    override fun initView() {
        getToolbar().apply {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                showSaveDialog()
            }
            center(R.string.label_company_profile.string())
            btnDone = right(
                getString(com.ralrofen.common.R.string.label_save_down),
                font = com.ralrofen.libs.R.font.mm_hind_bold
            )
        }

        // On success only the cover id and the video id are sent, so stored photo attachments are
        // not included in a video save. Loading is dismissed here only on failure; on success it
        // stays up until saveFundCompanyInfo completes.
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {  showLoading() }
            override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                val attachIdList = mapOf(Pair(entity.coverAttachId, entity.coverUrl), Pair(entity.videoAttachId, entity.videoUrl))
                saveFundCompanyInfo(attachIdList)
            }

            override fun onFailed(e: Exception) {
                dismissLoading()
            }
        })
        // Must run before initContent and initPhotos, because both read currentFund.
        currentFund = intent.getSerializableExtra("FUND_ID") as AngleFundResultEntity

        // checkSaveBtnState runs while every flag is still false, so the button starts disabled.
        // initContent must precede initPhotos because it sets videoPath, which initPhotos checks.
        // With isFirst = true, changeSelectVideoPhoto skips its own refresh of the button.
        initListener()
        checkSaveBtnState()
        initContent()
        initPhotos()
        changeSelectVideoPhoto(null, isFirst = true)
    }

    private fun initContent() {
        etCompany.setText(currentFund.company_name)
        // These minimum lengths match the minCount values given to wrapperContent (2, 10, 10, 10).
        // For example, a stored company name "AB" counts as valid.
        isCompanyOk = currentFund.company_name.length >= 2
        onTouch(etCompany)

        etProject.setText(currentFund.simple_words)
        isProjectOk = currentFund.simple_words.length >= 10
        onTouch(etProject)

        etReason.setText(currentFund.top_reason)
        isReasonOk = currentFund.top_reason.length >= 10
        onTouch(etReason)

        etDescription.setText(currentFund.description)
        isDescriptionOk = currentFund.description.length >= 10
        onTouch(etDescription)

        categoryStr = currentFund.category
        tvCategory.text = categoryStr
        isCategoryOk = categoryStr.isNotEmpty()

        // Any stored URL ending in ".mp4" switches the screen to video mode. If several match, the
        // last one in map order wins.
        if (currentFund.url.isNotEmpty()) {
            currentFund.url.values.forEach {
                if (it.endsWith(".mp4")) {
                    videoPath = it
                }
            }
        }
    }

    override fun onBackPressed() {
        showSaveDialog()
    }

    private fun showSaveDialog() {
        // Network URLs fail isFile, so only picked local files end up in these lists. For example,
        // one newly added gallery photo gives a size of 1 against 0 and brings up the prompt.
        val newLocalPhotos = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        val oldLocalPhotos = oldPhotos.filter { it != "photo_placeHolder" && File(it).isFile }
        var isContentSame = currentFund.category == categoryStr
        isContentSame = isContentSame && currentFund.company_name == etCompany.text.toString()
        isContentSame = isContentSame && currentFund.simple_words == etProject.text.toString()
        isContentSame = isContentSame && currentFund.top_reason == etReason.text.toString()
        isContentSame = isContentSame && currentFund.description == etDescription.text.toString()
        var isMediaSame = true
        // Media is compared only when there was stored media or a video is set now. Because ==
        // binds tighter than ||, the media counts as the same if the video path equals the stored
        // ".mp4" URL, or if the photo list equals the snapshot. With no stored video, find returns
        // null and the result rests on photos == oldPhotos.
        if (currentFund.url.isNotEmpty() || videoPath.isNotEmpty()) {
            isMediaSame = videoPath == currentFund.url.toList().find { it.second.endsWith(".mp4") }?.second
                    || photos == oldPhotos
        }
        isContentSame = isContentSame && isMediaSame && oldLocalPhotos == newLocalPhotos

        // When something changed, the discard dialog finishes only on its yes button, and cancel
        // keeps the screen open.
        if (isContentSame) {
            finish()
        } else {
            CustomAlertDialog(
                this,
                content = com.ralrofen.common.R.string.label_discard_your_changes.string(),
                textYes = com.ralrofen.common.R.string.label_discard.string(),
                textNo = com.ralrofen.common.R.string.label_cancel.string(),
                showButtonPrimary = true,
                yesClick = {
                    finish()
                }).show()
        }
    }

    private fun initListener() {
        // Any selection counts as valid because the dialog offers only entries from categoryList.
        findViewById<View>(R.id.llCategory).click {
            showDataChooseDialog(R.string.label_fund_company_category.string()) {
                categoryStr = it
                tvCategory.text = categoryStr
                isCategoryOk = true
                checkSaveBtnState()
            }
        }
        // The last lambda receives a Boolean that becomes the field's flag. The limits passed are
        // 2–50 for the company, 10–100 for the project and the reason, and 10–2000 for the
        // description.
        etCompany.wrapperContent(this, {
            minCount = 2
            maxCount = 50
            isAlwaysShow = true
        }, null, {
            isCompanyOk = it
            checkSaveBtnState()
        })
        etProject.wrapperContent(this, {
            minCount = 10
            maxCount = 100
            isAlwaysShow = true
        }, null, {
            isProjectOk = it
            checkSaveBtnState()
        })
        etReason.wrapperContent(this, {
            minCount = 10
            maxCount = 100
            isAlwaysShow = true
        }, null, {
            isReasonOk = it
            checkSaveBtnState()
        })
        etDescription.wrapperContent(this, {
            minCount = 10
            maxCount = 2000
            isAlwaysShow = true
        }, null, {
            isDescriptionOk = it
            checkSaveBtnState()
        })
        // The confirmation cannot be dismissed by touching outside it. Only the yes button removes
        // the video.
        ivDeleteVideo.click {
            CustomAlertDialog(this,
                content = R.string.label_delete_video_tip.string(),
                textYes = com.ralrofen.common.R.string.label_YES.string(),
                textNo = com.ralrofen.common.R.string.label_cancel.string(),
                noClick = {},
                yesClick = {
                    deleteVideo()
                },
                cancelWhenTouchOutside = false
            ).show()
        }
        btnDone?.click {
            saveInfo()
        }
    }

    /**
     * When a video is set, photos are not uploaded at all.
     */
    private fun saveInfo() {
        if (videoPath.isNotEmpty()) {
            uploadVideoAndUpdate()
        } else {
            uploadPhotoAndUpdate()
        }
    }

    private fun uploadPhotoAndUpdate() {
        // Only local files are uploaded, so URLs already on the server are not sent again. With
        // nothing new, the save goes straight to updateFundCompany with the stored attachments
        // alone.
        val newPhotos = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        if (photos.isEmpty() || newPhotos.isEmpty()) {
            updateFundCompany(null)
        } else {
            showLoading()
            // The photos are compressed, then uploaded as multipart parts. The returned
            // PhotoEntity list feeds updateFundCompany, and on an upload error only the loading is
            // dismissed.
            CompressorPhoto().startByBody(this, newPhotos) { bodyBuilder ->
                ApiService.getApi().uploadFile(bodyBuilder.build().parts)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this,{
                        updateFundCompany(it)
                    }, { dismissLoading() }))
            }
        }
    }

    private fun uploadVideoAndUpdate() {
        // Progress and the result arrive through the callback set in initView. The cover and the
        // video are handed to the helper in showVideoImage.
        uploadVideoHelper.upload()
    }

    /**
     * Every change to a flag calls this. The button is enabled with text_theme only when all six
     * flags are true, and is otherwise disabled and shown in color_888888.
     */
    fun checkSaveBtnState() {
        val isAllOk = isCategoryOk && isCompanyOk && isProjectOk && isReasonOk && isDescriptionOk && isMediaOk
        val (enabled, color) = if (isAllOk) {
            Pair(true, com.ralrofen.common.R.color.text_theme)
        } else {
            Pair(false, com.ralrofen.common.R.color.color_888888)
        }

        btnDone?.apply {
            isEnabled = enabled
            setTextColor(color(context, color))
        }
    }

    private fun showDataChooseDialog(title: String, onItemClick: (info: String) -> Unit = {}) {
        // indexOf returns -1 when categoryStr is empty or not in the list. The callback turns the
        // chosen index back into its string.
        BottomSingleChooseDialog(this, categoryList.toMutableList(), categoryList.indexOf(categoryStr), title) {
            onItemClick(categoryList[it])
        }.show()
    }

    /**
     * Clearing every attachment drops the stored cover and video entries, so a later photo-mode
     * save sends only the newly uploaded photos. changeSelectVideoPhoto returns early on a null
     * list, which is why the button is refreshed here.
     */
    fun deleteVideo() {
        videoPath = ""
        changeSelectVideoPhoto(null)
        attachments.clear()
        checkSaveBtnState()
    }

    /**
     * Snapshot of photos taken after initPhotos, including the placeholder. showSaveDialog
     * compares the current list against it.
     */
    private var oldPhotos = mutableListOf<String>()

    private fun initPhotos() {
        // In video mode the stored URLs stay out of the grid, so photos holds only the
        // placeholder.
        if (videoPath.isEmpty()) {
            currentFund.url.values.toList().apply {
                photos.addAll(0, this)
            }
        }
        oldPhotos.addAll(photos)
        // Built from every stored entry in map order. For example, stored A and B give photos [A,
        // B, placeholder] and attachments [A, B], so position 1 means B in both lists.
        currentFund.url.forEach {
            val attachmentEntity = AttachmentEntity(it.key, it.value)
            attachments.add(attachmentEntity)
        }
        photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS, true).apply {
            setList(photos)
            setAddItemClick {
                jumpAddPhoto()
            }
            setItemClick {
                // subList drops the trailing placeholder, and a negative index is clamped to 0.
                val photoList = photos.subList(0, photos.lastIndex).map { PhotoEntity(url = it) }.toMutableList()
                go(path = "/common/photoBrowser", builder = {
                    withString("photos", JsonUtil.toJson(photoList))
                    withInt("index", if (it < 0) 0 else it)
                    withString(
                        "user_entity",
                        JsonUtil.toJson(UserManager.getInstance().getUser())
                    )
                    withBoolean("is_preview", true)
                    withString("OPEN_FROM", "open_from_more_info_edit")
                })
            }

            setDeleteClick { path, index ->
                deleteTip(path, index)
            }
        }
        rvPhotos.apply {
            layoutManager = GridLayoutManager(this@FundCompanyProfileActivity, 3)
            adapter = photoAdapter
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        }
    }

    /**
     * Asks for confirmation, then removes the photo at [path] and its attachment at [position].
     */
    private fun deleteTip(path: String, position: Int) {
        // Photos added in this session have no attachment. For example, with stored A and local L,
        // attachments is [A], so deleting L at position 1 fails the size check and removes
        // nothing. isMediaOk is then recomputed from what remains in the adapter.
        CustomAlertDialog(this,
            content = R.string.label_delete_photo_tip.string(),
            textYes = com.ralrofen.common.R.string.label_yes.string(),
            textNo = com.ralrofen.common.R.string.label_cancel.string(),
            yesClick = {
                photoAdapter?.remove(path)
                photos.remove(path)
                if (attachments.isNotEmpty() && position < attachments.size) {
                    attachments.removeAt(position)
                }
                isMediaOk = photoAdapter?.data.run {
                    this != null && this.any { it != "photo_placeHolder" }
                }
                checkSaveBtnState()
            }
        ).show()
    }

    // Opens the gallery to add photos or a video
    private fun jumpAddPhoto() {
        // The remaining slots are the maximum minus the current photos. For example, one real
        // photo gives lastIndex 1, so 3 more can be picked.
        val maxSelectedSize = MAX_SELECT_PHOTOS - photos.lastIndex
        PermissionHelper.requestByPhoto(this){
            // Request code 10001 is matched in onActivityResult. Images and videos are both
            // allowed, and the duration limits of 11 to 30 are passed to the gallery.
            go("/common/gallery", this, 10001, builder = {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", maxSelectedSize)
                // 1 = image, 2 = video
                withIntegerArrayList(
                    "select_type",
                    arrayListOf(1, 2)
                )
                withInt("min_duration", 11)
                withInt("max_duration", 30)
                withBoolean("trimmable", false)
            })
        }
    }

    /**
     * Switches between the video group and the photo grid and sets isMediaOk. photoList carries
     * newly picked images, and isFirst suppresses the button refresh during initView.
     */
    private fun changeSelectVideoPhoto(photoList: MutableList<AssetEntity>?, isFirst: Boolean = false) {
        if (videoPath.isNotEmpty()) {
            rvPhotos.gone()
            csVideoGroup.visible()
            showVideoImage()
            isMediaOk = true
        } else {
            // The picked list is counted separately because it has not been merged into photos
            // yet.
            isMediaOk = photos.any { it != "photo_placeHolder" } || !photoList.isNullOrEmpty()
            rvPhotos.visible()
            csVideoGroup.gone()
            // Returning here also skips the button refresh at the end, so callers that pass null
            // must refresh it themselves.
            if (photoList.isNullOrEmpty()) return
            photoList.forEach {
                // A duplicate path shows a toast and is skipped. Other paths are inserted just
                // before the placeholder.
                if (photos.contains(it.path)) {
                    ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                } else {
                    photos.add(photos.lastIndex, it.path)
                }
            }
            photoAdapter?.setList(photos)
        }
        if (!isFirst) {
            checkSaveBtnState()
        }
    }

    private fun showVideoImage() {
        // For a stored video, the cover comes from the stored non-".mp4" URLs, and the last one
        // loaded is the one shown. The upload helper is not given a cover or video in this branch.
        if (URLUtil.isNetworkUrl(videoPath)) {
            if (currentFund.url.isNotEmpty()) {
                currentFund.url.values.forEach {
                    if (!it.endsWith(".mp4")) {
                        ivVideoClover.load(it)
                    }
                }
            }
        } else {
            // The empty exception handler swallows any failure, which leaves the cover blank and
            // the helper without a video. setDataSource runs on IO, while the frame and the
            // metadata are read on Main.
            CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> }).launch(Dispatchers.Main) {
                // Extract the video frame image
                val videoFrameInfo = withContext(Dispatchers.IO){
                    MediaMetadataRetriever().apply {
                        setDataSource(videoPath)
                    }
                }
                val coverBitmap = videoFrameInfo.frameAtTime
                // The duration is converted from milliseconds to whole seconds. For example,
                // "15500" becomes 15.
                val duration = (videoFrameInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt()
                    ?: 0) / 1000L
                videoWidth = videoFrameInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?:  0
                videoHeight = videoFrameInfo.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?:  0
                // The retriever is released once everything needed has been read, before the
                // bitmap is used.
                videoFrameInfo.release()

                ivVideoClover.load(coverBitmap)
                uploadVideoHelper.apply {
                    if (coverBitmap != null) {
                        setCover(coverBitmap)
                    }
                    // The cover is set only when a frame was extracted, but the video is always
                    // set.
                    setVideo(videoPath, duration, videoWidth, videoHeight)
                }

            }
        }
    }

    // Prevent Embedded EditText Scrolling Conflict
    private fun EditText.canScroll(): Boolean {
        // True when the text has more lines than the field shows, so the field itself has content
        // to scroll.
        val lc = lineCount
        val ml = maxLines
        return lc > ml
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun onTouch(editText: EditText) {
        // While the text overflows, the parent is told not to intercept touches, so the EditText
        // scrolls instead of the page. ACTION_UP hands interception back.
        editText.setOnTouchListener { v, event ->
            if (editText.canScroll()) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP)
                    v.parent.requestDisallowInterceptTouchEvent(false)
            }
            // Returning false lets the EditText still handle the touch itself, for example to
            // place the cursor.
            false
        }
    }

    /**
     * Loading is shown here as well because the path with no new photos reaches this method
     * without uploading.
     */
    private fun updateFundCompany(photoEntity: List<PhotoEntity>?) {
        showLoading()
        val map = mutableMapOf<String, String>()
        // The map is keyed by attachment id, so duplicate ids collapse. Stored entries with an
        // empty id are dropped, and an uploaded photo with an existing id overwrites that entry's
        // URL.
        attachments.filter { it.id.isNotEmpty() }.map { map[it.id] = it.url }
        if (!photoEntity.isNullOrEmpty()) {
            photoEntity.map { map[it.attachId] = it.url }
        }
        saveFundCompanyInfo(map)
    }

    private fun saveFundCompanyInfo(attachIdList: Map<String, String>) {
        // The ids are joined with commas, so {"7": u1, "9": u2} is sent as "7,9". currentFund is
        // updated only after the server accepts the save, and its url becomes the map that was
        // sent. An error shows its message, and completion dismisses the loading.
        ApiService.getApi().saveFundCompanyInfo(
            currentFund.fund_id,
            categoryStr,
            etCompany.text.toString(),
            attachIdList.keys.joinToString(separator = ","),
            etProject.text.toString(),
            etDescription.text.toString(),
            etReason.text.toString()
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(nextCallBack = {
                currentFund.category = categoryStr
                currentFund.company_name = etCompany.text.toString()
                currentFund.simple_words = etProject.text.toString()
                currentFund.description = etDescription.text.toString()
                currentFund.top_reason = etReason.text.toString()
                currentFund.url = attachIdList
                EventBusHelper.post(UpdateAngelFundEvent(currentFund))
                finish()
            }, errorCallBack = {
                ToastUtils.textToast(it.message)
            }, completeCallBack = {
                dismissLoading()
            }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code matches jumpAddPhoto. The type of the first asset decides the mode: 1
        // merges the images into the grid, and 2 takes only the first asset's path as the video.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            val photoList = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            // A cancelled pick or an empty result leaves the screen unchanged.
            if (photoList.isNullOrEmpty()) return
            // 1 = image, 2 = video
            if (photoList.first().type == 1) {
                changeSelectVideoPhoto(photoList)
            } else if (photoList.first().type == 2) {
                videoPath = photoList.first().path
                changeSelectVideoPhoto(null)
            }
        }
    }

    companion object {
        /**
         * The limit is used both by the grid adapter and for the number of items the gallery may
         * return.
         */
        const val MAX_SELECT_PHOTOS = 4
    }
}
