/*
 * Lets the user edit their single first-date idea, covering its category, location, place text,
 * description and either a set of photos or one video, and saves it to the server. Initialisation
 * fills the fields from the first entry of the cached user's perfectDate list, or from the user's
 * profile location when that list is empty. Category, content and location flags combine in
 * checkSaveBtn to enable Save. Save uploads any new media first, then posts the form through
 * updateFirstDateIdea. On success it writes the same values back into the cached user, posts
 * UpdateFirstDateIdeaEvent and finishes.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.view.ViewTreeObserver
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.data.config.PerfectDataCategoryChildEntity
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PerfectDateEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdateFirstDateIdeaEvent
import com.ralrofen.common.extend.LengthInputFilter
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
import com.ralrofen.common.view.LocationSelectView
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.FirstDaeIdeaGalleryAdapter
import com.ralrofen.user.dialog.ChooseFirstIdeaCategoryDialog
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * ARouter registers this activity under this path, so other modules open it through the router
 * rather than by class.
 */
@Route(path = "/user/editMyFirstDateIdea")
class EditMyFirstDateIdeaActivity : BaseActivity() {

    companion object {
        /**
         * Minimum description length for the content to count as valid when loaded from an
         * existing entry; for example, 99 characters leaves isContentOk false.
         */
        private const val MIN_CONTENT_COUNT = 100
        /**
         * Upper bound applied to the description field as a LengthInputFilter.
         */
        private const val MAX_CONTENT_COUNT = 2_000
        /**
         * Photo cap shared by the grid adapter and by the gallery pick count in jumpAddPhoto.
         */
        private const val MAX_SELECT_PHOTOS = 6
    }

    /**
     * Created inside the toolbar setup in initView, so checkSaveBtn and backCall must not run
     * before initView has built the toolbar.
     */
    private lateinit var tvSave: TextView
    private val epCategory: DownArrowItem by bind(R.id.epCategory)
    private val etLocation: EditText by bind(R.id.etLocation)
    private val locationView: LocationSelectView by bind(R.id.location_view)
    private val tvContentTitle: TextView by bind(R.id.tvContentTitle)
    private val etContent: EditText by bind(R.id.etContent)
    private val srcView: ScrollView by bind(R.id.srcView)
    private val root: ConstraintLayout by bind(R.id.root)
    private val rvPhotos: RecyclerView by bind(R.id.rv_photos)
    private val csVideoGroup: ConstraintLayout by bind(R.id.cs_video_group)
    private val ivVideoClover: ImageView by bind(R.id.ivVideo)
    private val ivDeleteVideo: ImageView by bind(R.id.ivDeleteVideo)
    private val ivPlayVideo: ImageView by bind(R.id.ivPlayVideo)
    private val tvTip: TextView by bind(R.id.tv_tip)
    /**
     * Place text sent as firstDate[place]; it is kept in sync with etLocation on every text
     * change.
     */
    private var address = ""
    private var ideaContent = ""
    /**
     * Mirrors tvSave.isEnabled as last set by checkSaveBtn; backCall reads it to decide whether to
     * ask before leaving.
     */
    private var isEnable = false
    private var isCategoryOk = false
    private var isContentOk = false
    private var isLocationOk = false
    /**
     * Holds the category id and name that are sent on save; initView starts it as an empty entity
     * before initPerfectDate or the category dialog fills it.
     */
    private lateinit var currentCategory: PerfectDataCategoryChildEntity
    private var photoAdapter: FirstDaeIdeaGalleryAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_my_first_date_idea
    }

    /**
     * Location whose city, state and country ids go into the request; it is replaced only by
     * non-empty picks from locationView.
     */
    private lateinit var currentLocationEntity: LocationEntity
    private var oldLocationContent = ""
    private var oldIdeaDesContent = ""

    /**
     * Non-empty means the entry is in video mode. It holds either a server URL from the saved
     * entry or a local path picked from the gallery, and it decides which save path the Save
     * button takes.
     */
    private var videoPath = ""
    /**
     * Grid data source whose last element is always the placeholder tile. New paths are inserted
     * before it, saved URLs are inserted at index 0, and deleteVideo keeps it, so lastIndex equals
     * the number of real photos.
     */
    private val photos = mutableListOf<String>().apply {
        add("photo_placeHolder")
    }
    private val oldPhotos = mutableListOf<String>()
    /**
     * Server attachments that are still kept, in the same order as the saved photo URLs at the
     * front of photos. Their ids are resent on save so that removed photos drop out.
     */
    private val currentAttachments = mutableListOf<AttachmentEntity>()
    private var oldPhotoNumber = 0
    private var photoVideoChange = false
    /**
     * Receives the local video's path, duration and size from showVideoImage, and reports upload
     * progress through the callback registered in initView.
     */
    private val uploadVideoHelper = UploadVideoHelper(this)
    private var videoWidth = 0
    private var videoHeight = 0
    private lateinit var userInfo: UserEntity

    override fun onBackPressed() {
        backCall()
    }

    /**
     * With nothing valid to save the activity simply finishes. Otherwise a discard dialog offers
     * to save, which works by clicking the Save button only when it is enabled, or to finish
     * without saving.
     */
    private fun backCall() {
        if (isEnable)
            CustomAlertDialog.getDiscardDialog(
                this, tvSave.isEnabled,
                okCallBack = {
                    if (tvSave.isEnabled) {
                        tvSave.performClick()
                    }
                },
                discardCallBack = {
                    finish()
                }).show()
        else
            finish()
    }

    override fun initView() {
        getToolbar().apply {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                backCall()
            }
            // Save routes by mode: a video path goes through uploadVideoAndUpdate, and anything
            // else goes through the photo upload, which also handles having no photos at all.
            tvSave = right(getString(R.string.label_save_up), padding = Rect(0, 0, 13, 0)).apply {
                click {
                    if (videoPath.isNotEmpty()) {
                        uploadVideoAndUpdate()
                    } else {
                        uploadPhotoAndUpdate()
                    }
                }
            }
            center(
                text = string(com.ralrofen.common.R.string.label_first_date_ideas_title)
            ).click {
                // Tapping the title scrolls the form back to the top.
                srcView.scrollTo(0, 0)
            }
        }
        // Falls back to an empty UserEntity when no user is cached, so the later perfectDate
        // checks see an empty list instead of null.
        userInfo = UserManager.getInstance().user ?: UserEntity()
        currentCategory = PerfectDataCategoryChildEntity()
        currentLocationEntity = LocationEntity()
        root.click {
            hiddenInputMethod()
        }
        locationView.hideTitle(true)
        locationView.setItemSpace(8)
        locationView.setLocationBackground(com.ralrofen.common.R.drawable.bg_first_date_idea_content)
        // Only non-empty locations are accepted, so clearing the picker never marks location
        // invalid once it has been valid.
        locationView.setChangeLocationCallback {
            if (!it.isEmpty()) {
                currentLocationEntity = it
                isLocationOk = true
                checkSaveBtn()
            }
        }
        initPerfectDate()
        // Runs after initPerfectDate has set the flags, and forces Save off so that an unchanged
        // entry cannot be saved until some later edit calls checkSaveBtn again.
        checkSaveBtn(saveButtonEnable = false)
        initListener()

        //输入简介
        etContent.wrapperContent(
            activity = this@EditMyFirstDateIdeaActivity,
            configContent = EditMyFirstDateIdeaActivityInitViewCountConfig,
            filterSpecialFirst = { it },
            textChange = {
                ideaContent = it.toString()
                true
            },
            hasValidate = {
                isContentOk = it
                checkSaveBtn()
            })

        //输入地址
        etLocation.wrapperContent(
            activity = this@EditMyFirstDateIdeaActivity,
            filterSpecialFirst = { it },
            textChange = {
                address = it.toString()
                checkSaveBtn()
                true
            })
        // After a video upload succeeds, the returned server path and attachment id go straight
        // into uploadVideoInfo, which sends the form. A failure only hides the loading dialog.
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {
                showLoading()
            }

            override fun onSuccess(entity: UploadVideoHelper.UploadEntity) {
                dismissLoading()
                uploadVideoInfo(entity.videoPath, entity.videoAttachId)
            }

            override fun onFailed(e: Exception) {
                dismissLoading()
            }
        })
        // Shows either the video preview or the photo grid for the data just loaded. isInit keeps
        // checkSaveBtn from re-enabling Save here.
        changeSelectVideoPhoto(null, true)
        // Registration is needed for onPhotoCropEvent to receive ClipPhotoEvent; onDestroy
        // unregisters.
        EventBusHelper.register(this)
    }

    private fun uploadPhotoAndUpdate() {
        // Photos that exist as local files need uploading. Saved server URLs and the placeholder
        // fail the File.isFile test and are excluded.
        val videoPhotoList = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        val networkPhotoList = photos.filter { it != "photo_placeHolder" && it.startsWith("https://") }
        if (photos.isNotEmpty() && videoPhotoList.isNotEmpty()) {
            showLoading()
            val compressorHelper = CompressorPhoto()
            // Compresses the local photos into a multipart body and uploads it. The returned
            // PhotoEntity list is then combined with the kept attachments in updatePhotoInfo.
            // Upload failure only hides the loading dialog.
            compressorHelper.startByBody(
                this@EditMyFirstDateIdeaActivity,
                videoPhotoList
            ) { it ->
                ApiService.getApi().uploadFile(it.build().parts).compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(
                            caller = this@EditMyFirstDateIdeaActivity,
                            onSuccess = {
                                updatePhotoInfo(it)
                            },
                            onFailed = {
                                dismissLoading()
                            })
                    )
            }
        } else {
            // With no new local photos, only the ids of the kept attachments are sent.
            updatePhotoInfo(null)
        }
    }

    internal fun updatePhotoInfo(photoEntity: List<PhotoEntity>?) {
        val ids = mutableListOf<String>()
        // Kept attachment ids come first, then newly uploaded ones. For example, kept "a" and "b"
        // plus uploaded "c" are sent as "a,b,c"; with no photos at all the value is an empty
        // string.
        ids.addAll(currentAttachments.map { it.id }.filter { it.isNotEmpty() })
        if (!photoEntity.isNullOrEmpty()) {
            ids.addAll(photoEntity.map { it.attachId })
        }

        val hashMap = mapOf(
            "firstDate[attachIds]" to ids.joinToString(","),
            "firstDate[place]" to address,
            "firstDate[content]" to ideaContent,
            "firstDate[categoryId]" to currentCategory.id.toString(),
            "firstDate[cityId]" to currentLocationEntity.cityId,
            "firstDate[stateId]" to currentLocationEntity.stateId,
            "firstDate[countryId]" to currentLocationEntity.countryId
        )
        // The block runs only after the server accepts the request. It rebuilds the cached entry
        // from the same values so that screens listening for UpdateFirstDateIdeaEvent read the
        // edited data without a refetch.
        updateFirstDateIdea(hashMap) {
            val perfectDateEntity = PerfectDateEntity().apply {
                categoryId = currentCategory.id
                category = currentCategory.category
                cityId = currentLocationEntity.cityId
                cityName = currentLocationEntity.city
                stateId = currentLocationEntity.stateId
                stateName = currentLocationEntity.state
                stateAbbr = currentLocationEntity.stateAbbr ?: ""
                countryId = currentLocationEntity.countryId
                countryName = currentLocationEntity.country
                countryCode = currentLocationEntity.countCode ?: ""
                countryAbbr = currentLocationEntity.countAbbr
                // Content and place are stored in the pending fields, which initPerfectDate
                // prefers over the published ones the next time this screen opens.
                contentPending = ideaContent
                placePending = address
            }
            perfectDateEntity.attachments.apply {
                clear()
                addAll(currentAttachments)

            }
            if (photoEntity != null) {
                for (attachmentEntity in photoEntity) {
                    perfectDateEntity.attachments.add(AttachmentEntity().apply {
                        id = attachmentEntity.attachId
                        url = attachmentEntity.url
                    })
                }
            }
            // A photo save leaves the cached entry with no video attachments.
            perfectDateEntity.videoAttachments.clear()
            // Replaces the whole list with the single edited entry, because this screen only ever
            // reads index 0.
            userInfo.perfectDate.apply {
                clear()
                add(perfectDateEntity)
            }
            Flog.d("perfect:${userInfo.perfectDate[0].placePending}")
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(UpdateFirstDateIdeaEvent())
            finish()
        }
    }

    private fun initPhotosData() {
        // Precondition: perfectDate is non-empty, which is guaranteed because only the non-empty
        // branch of initPerfectDate calls this.
        val videoList = userInfo.perfectDate[0].videoAttachments
        if (videoList.isNotEmpty()) {
            videoPath = videoList[0].url
        }
        // Saved photos are loaded only when there is no video. They are inserted at index 0 so the
        // placeholder stays last.
        if (videoPath.isEmpty()) {
            photos.addAll(0, userInfo.perfectDate[0].attachments.map { it.url })
        }
        oldPhotos.addAll(photos)
        oldPhotoNumber = photos.size
        // Attachments are copied even in video mode. deleteVideo clears them if the saved video is
        // later removed.
        currentAttachments.addAll(userInfo.perfectDate[0].attachments)
    }

    private fun deleteTip(path: String, position: Int) {
        // Confirmation before removing a photo. On yes, the path leaves both the adapter and
        // photos, and Save is re-evaluated.
        CustomAlertDialog(this@EditMyFirstDateIdeaActivity,
            tips = string(com.ralrofen.common.R.string.post_delete_photo_tips),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_yes),
            rightCallBack = {
                photoAdapter?.remove(path)
                photos.remove(path)
                if (currentAttachments.isNotEmpty() && position < currentAttachments.size) {
                    // Relies on saved photos occupying the first positions in the same order as
                    // currentAttachments. A position past the attachment count belongs to a new
                    // local photo and has no attachment to drop.
                    currentAttachments.removeAt(position)
                }
                checkSaveBtn()
                photoVideoChange = true
            },
        ).show()
    }

    /**
     * 添加图片
     */
    private fun jumpAddPhoto() {
        // photos.lastIndex is the real photo count because of the trailing placeholder; for
        // example, 2 photos give 6 − 2 = 4 more picks.
        val allowPickMax = MAX_SELECT_PHOTOS - photos.lastIndex
        PermissionHelper.requestByPhoto(this@EditMyFirstDateIdeaActivity) {
            // Request code 10001 is the one onActivityResult checks before reading the gallery
            // result.
            go("/common/gallery", this@EditMyFirstDateIdeaActivity, 10001) {
                withInt("max_select_count", allowPickMax)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initPerfectDate() {
        // An asterisk marks the category and content fields as required.
        epCategory.setTitle(text = string(R.string.label_category) + "*")
        tvContentTitle.typeface = ResourcesCompat.getFont(
            BaseApplication.getGContext(), com.ralrofen.libs.R.font.mm_hind_medium
        )
        tvContentTitle.append("*")
        // An existing entry fills every field from index 0 and sets each flag only when its value
        // is present. Without an entry, the profile location is used and counted as valid.
        if (userInfo.perfectDate.isNotEmpty()) {
            currentCategory.id = userInfo.perfectDate[0].categoryId
            currentCategory.category = userInfo.perfectDate[0].category
            epCategory.setArrowTitle(text = currentCategory.category)
            if (currentCategory.category.isNotEmpty()) {
                isCategoryOk = true
            }
            currentLocationEntity.apply {
                countAbbr = userInfo.perfectDate[0].countryAbbr
                country = userInfo.perfectDate[0].countryName
                countryId = userInfo.perfectDate[0].countryId
                state = userInfo.perfectDate[0].stateName
                stateId = userInfo.perfectDate[0].stateId
                stateAbbr = userInfo.perfectDate[0].stateAbbr
                city = userInfo.perfectDate[0].cityName
                cityId = userInfo.perfectDate[0].cityId
            }
            locationView.setLocation(currentLocationEntity)
            if (!currentLocationEntity.isEmpty()) {
                isLocationOk = true
            }
            Flog.d("init perfect:${userInfo.perfectDate[0].placePending}")
            // The pending place wins when it is non-empty; otherwise the published place is shown.
            address =
                userInfo.perfectDate[0].placePending.ifEmpty { userInfo.perfectDate[0].place }
            etLocation.filters = arrayOf(LengthInputFilter(200))
            // The old values are snapshots of the loaded text, taken before any edits.
            oldLocationContent = address
            etLocation.setText(address)
            etLocation.setSelection(etLocation.text.length)
            // Lets the field scroll its own text instead of the enclosing ScrollView taking the
            // gesture.
            etLocation.setOnTouchListener(SolveEditTextScrollClash(etLocation))

            // Same rule as the place: pending content is preferred over published content.
            ideaContent =
                userInfo.perfectDate[0].contentPending.ifEmpty { userInfo.perfectDate[0].content }
            etContent.filters = arrayOf(LengthInputFilter(MAX_CONTENT_COUNT))
            oldIdeaDesContent = ideaContent
            etContent.setText(ideaContent)
            etContent.setSelection(etContent.text.length)
            etContent.setOnTouchListener(SolveEditTextScrollClash(etContent))
            // Content loaded from the server is validated here against the minimum length. Later
            // edits go through the hasValidate callback registered in initView.
            isContentOk = ideaContent.length >= MIN_CONTENT_COUNT
            initPhotosData()
        } else {
            currentLocationEntity = userInfo.location
            locationView.setLocation(currentLocationEntity)
            isLocationOk = true
        }
        // Runs in both branches, so the grid always exists with at least the placeholder tile.
        initPhotos()
    }

    private fun initPhotos() {
        // The adapter is given the same photos list, and changeSelectVideoPhoto re-sets it after
        // each insert.
        photoAdapter = FirstDaeIdeaGalleryAdapter(MAX_SELECT_PHOTOS, isEdit = true).apply {
            setList(photos)
            setAddItemClick {
                jumpAddPhoto()
            }
            setItemClick { position: Int ->
                val imageList = ArrayList(
                    photos.subList(0, photos.lastIndex).map {
                        PhotoEntity(url = it)
                    })
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(imageList))
                        .withInt("index", position)
                        .withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                }
            }
            setDeleteClick { path: String, position: Int ->
                deleteTip(path, position)
            }
        }
        // Three-column grid with 5 dp spacing in both directions.
        rvPhotos.layoutManager = GridLayoutManager(this, 3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
    }

    private fun checkSaveBtn(saveButtonEnable: Boolean = true) {
        // All three flags must be true and the caller must not have forced Save off. A false
        // result disables Save and greys its text.
        val isValid = isCategoryOk && isContentOk && isLocationOk && saveButtonEnable
        tvSave.isEnabled = isValid
        isEnable = isValid
        tvSave.setTextColor(
            getColor(
                if (isValid) {
                    com.ralrofen.common.R.color.text_theme
                } else {
                    com.ralrofen.common.R.color.text_sub_theme
                }
            )
        )
    }

    private fun uploadVideoAndUpdate() {
        // An unchanged server video is resent by its existing id without uploading. A new path, or
        // an entry with no saved video, goes through uploadVideoHelper, whose success callback
        // then calls uploadVideoInfo.
        if (userInfo.perfectDate.isNotEmpty()) {
            if (userInfo.perfectDate[0].videoAttachments.isEmpty()) {
                uploadVideoHelper.upload()
            } else {
                // Equality with the saved URL is what identifies the video as unchanged; any other
                // path came from the gallery.
                if (videoPath == userInfo.perfectDate[0].videoAttachments[0].url) {
                    uploadVideoInfo(
                        videoPath = userInfo.perfectDate[0].videoAttachments[0].url,
                        videoId = userInfo.perfectDate[0].videoAttachments[0].id
                    )
                } else {
                    uploadVideoHelper.upload()
                }
            }
        } else {
            uploadVideoHelper.upload()
        }
    }

    private fun uploadVideoInfo(videoPath: String, videoId: String) {

        // Sends videoIds instead of attachIds, with the remaining fields matching the photo
        // request.
        val map: Map<String, String> = mapOf(
            "firstDate[videoIds]" to videoId, "firstDate[place]" to address,
            "firstDate[content]" to ideaContent,
            "firstDate[categoryId]" to currentCategory.id.toString(),
            "firstDate[cityId]" to currentLocationEntity.cityId,
            "firstDate[stateId]" to currentLocationEntity.stateId,
            "firstDate[countryId]" to currentLocationEntity.countryId
        )
        updateFirstDateIdea(map) {
            val perfectDateEntity = PerfectDateEntity()
            perfectDateEntity.apply {
                categoryId = currentCategory.id
                category = currentCategory.category
                cityId = currentLocationEntity.cityId
                cityName = currentLocationEntity.city
                stateId = currentLocationEntity.stateId
                stateName = currentLocationEntity.state
                stateAbbr = currentLocationEntity.stateAbbr ?: ""
                countryId = currentLocationEntity.countryId
                countryName = currentLocationEntity.country
                countryCode = currentLocationEntity.countCode ?: ""
                countryAbbr = currentLocationEntity.countAbbr
                contentPending = ideaContent
                placePending = address
            }
            // The cached entry is left with just this one video attachment.
            perfectDateEntity.videoAttachments.apply {
                clear()
                add(AttachmentEntity().apply {
                    id = videoId
                    url = videoPath
                })
            }
            userInfo.apply {
                perfectDate.clear()
                perfectDate.add(perfectDateEntity)
            }
            Flog.d("perfect:${userInfo.perfectDate[0].placePending}")
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(UpdateFirstDateIdeaEvent())
            finish()
        }
    }

    /**
     * Shared final step for both save paths. It silently does nothing unless all three flags hold,
     * and onFinal hides the loading dialog whether the request succeeds or fails.
     */
    private fun updateFirstDateIdea(
        params: Map<String, String>,
        onSuccess: () -> Unit
    ) {
        if (!isCategoryOk || !isContentOk || !isLocationOk) return
        showLoading()
        ApiService.getApi().updateFirstIdea(params).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    caller = this@EditMyFirstDateIdeaActivity,
                    onSuccess = {
                        onSuccess()
                    },
                    onFailed = { },
                    onFinal = {
                        dismissLoading()
                    }
                )
            )
    }

    private fun initListener() {
        epCategory.click {
            // The dialog preselects the current category. Picking one updates the label, marks the
            // category valid and re-evaluates Save.
            ChooseFirstIdeaCategoryDialog(
                this@EditMyFirstDateIdeaActivity,TypeConfig.getInstance().typeFirstDateIdea
            ) { category ->
                currentCategory = category
                epCategory.setArrowTitle(text = category.category)
                isCategoryOk = true
                checkSaveBtn()
            }.apply { setCurrentSelectItem(currentCategory) }.show()
        }

        // While the content field has focus, each global layout pass scrolls the form so the
        // field's bottom edge stays in view.
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            srcView.smoothScrollTo(0, etContent.bottom)
        }
        etContent.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The same listener instance must be added and removed, otherwise listeners would
                // pile up across focus changes.
                etContent.viewTreeObserver.addOnGlobalLayoutListener(listener)
            } else {
                etContent.viewTreeObserver.removeOnGlobalLayoutListener(listener)
            }
        }

        // Plays whatever videoPath currently holds, whether a server URL or a local file.
        ivPlayVideo.click {
            goPlayVideo(videoPath = videoPath)
        }

        ivDeleteVideo.click {
            CustomAlertDialog(
                context = this@EditMyFirstDateIdeaActivity,
                tips = string(com.ralrofen.common.R.string.post_delete_video_tips),
                rightText = string(com.ralrofen.common.R.string.label_YES),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                cancelable = false,
                leftCallBack = { },
                rightCallBack = {
                    deleteVideo()
                }
            ).show()
        }
    }

    /**
     * Switches back to photo mode. When the saved entry had a video, its attachments, the kept ids
     * and every real photo are also cleared, leaving only the placeholder.
     */
    internal fun deleteVideo() {
        videoPath = ""
        changeSelectVideoPhoto(null)
        if (userInfo.perfectDate.isNotEmpty() && userInfo.perfectDate[0].videoAttachments.isNotEmpty()) {
            userInfo.perfectDate[0].attachments.clear()
            currentAttachments.clear()
            photos.removeAll { it != "photo_placeHolder" }
        }
        photoVideoChange = true
    }

    private fun showVideoImage() {
        // A saved entry with a network URL is shown by loading the URL into the image. Everything
        // else is read with MediaMetadataRetriever.
        if (userInfo.perfectDate.isNotEmpty() && videoPath.isNotEmpty() && URLUtil.isNetworkUrl(
                videoPath
            )
        ) {
            // 服务器返回的视频
            ivVideoClover.load(videoPath)
        } else {
            // An unreadable file releases the retriever, shows a message and removes the video.
            // Any other failure is swallowed.
            val exceptionHandler = CoroutineExceptionHandler { _, _ -> }
            val scope = CoroutineScope(Dispatchers.Main + exceptionHandler)
            scope.launch(Dispatchers.Main) {
                val retriever = MediaMetadataRetriever()
                try {
                    // Opening the source runs on the IO dispatcher; the metadata reads that follow
                    // run back on Main.
                    withContext(Dispatchers.IO) {
                        if (URLUtil.isNetworkUrl(videoPath)) {
                            retriever.setDataSource(videoPath, mutableMapOf())
                        } else {
                            retriever.setDataSource(videoPath)
                        }
                    }
                } catch (e: Exception) {
                    retriever.release()
                    ToastUtils.textToast(e.message)
                    deleteVideo()
                    return@launch
                }
                val firstFrameBitmap = retriever.frameAtTime
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // Width and height fall back to 0 when the metadata is missing.
                videoWidth =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
                        ?: 0
                videoHeight =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
                        ?: 0
                val mediaDuration = duration?.toLong() ?: 0L//毫秒

                retriever.release()
                ivVideoClover.load(firstFrameBitmap)
                uploadVideoHelper.setVideo(
                    path = videoPath,
                    duration = mediaDuration.div(1_000),
                    videoWidth = videoWidth,
                    videoHeight = videoHeight
                )
            }
        }
    }

    private fun changeSelectVideoPhoto(
        photoPathList: List<String>?,
        isInit: Boolean = false
    ) {
        // A boolean resource switches the whole media section on or off. When it is off, the grid,
        // the video group and the tip are all hidden.
        if (boolean(com.ralrofen.common.R.bool.first_dating_idea_can_upload_file)) {
            tvTip.visible()
            // Video mode hides the grid and shows the preview. Photo mode shows the grid and
            // merges in any new paths.
            if (videoPath.isNotEmpty()) {
                rvPhotos.gone()
                csVideoGroup.visible()
                showVideoImage()
            } else {
                rvPhotos.visible()
                csVideoGroup.gone()
                // With nothing to add, only Save is re-evaluated, and not during initialisation.
                if (photoPathList.isNullOrEmpty()) {
                    if (!isInit) {
                        checkSaveBtn()
                    }
                    return
                }
                for (path in photoPathList) {
                    // Duplicates trigger a toast and are skipped, so the same path never appears
                    // twice.
                    if (photos.contains(path)) {
                        ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                    } else {
                        // 插入到末尾占位图之前
                        photos.add(photos.lastIndex, path)

                    }
                }
                // Refreshes the grid with the updated list.
                photoAdapter?.setList(photos)
            }
            if (!isInit) {
                checkSaveBtn()
            }
        } else {
            rvPhotos.gone()
            csVideoGroup.gone()
            tvTip.gone()
        }
    }

    /**
     * 剪裁监听
     */
    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        // A single cropped image arrives; a null path is dropped and nothing is added.
        changeSelectVideoPhoto(listOfNotNull(event.imageClipData.imagePath))
    }

    /**
     * 相册返回
     */
    private fun handelResult(data: Intent?) {
        // A missing intent or missing extras ends handling without changes.
        val extras = data?.extras ?: return
        val assets = extras.getParcelableArrayList<AssetEntity>("selected_assets")
        if (!assets.isNullOrEmpty()) {
            // Type 1 is handled as images and type 2 as a video, based on the first asset only.
            if (assets.first().type == 1) {
                if (assets.size == 1) {
                    // A single image opens the photo editor route, and this method adds nothing
                    // itself. Several images go to the MediaPicker editor, whose results are added
                    // to the grid.
                    ARouter.getInstance()
                        .build("/common/editPhoto")
                        .withString("edit_photo_url", assets[0].path)
                        .navigation()
                } else {
                    goNewEditPhoto(assets.map { it.path })
                }
            } else {
                if (assets.first().type == 2) {
                    // 视频选择
                    videoPath = assets.first().path
                    changeSelectVideoPhoto(null)
                }
            }
            photoVideoChange = true
        }
    }

    private fun goNewEditPhoto(chooseImages: List<String>) {
        // Edited paths come back through onResult; entries without an image path are dropped
        // before they are added.
        MediaPicker
            .with(this@EditMyFirstDateIdeaActivity, this@EditMyFirstDateIdeaActivity)
            .byEdit()
            .setImagePathList(chooseImages)
            .onResult { result ->
                changeSelectVideoPhoto(result.mapNotNull { it.imagePath })
            }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the gallery started in jumpAddPhoto is handled.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                handelResult(data)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the registration in initView so no further events reach a destroyed activity.
        EventBusHelper.unregister(this)
    }

}
