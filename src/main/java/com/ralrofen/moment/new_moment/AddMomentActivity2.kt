/*
 * Screen for composing a moment from text, hashtag chips and either picked photos or one video,
 * then handing it off. A photo post is packed into a CacheMoment and passed to PostMomentService,
 * and the screen closes at once. A video post runs as a chain: getAwsSign, then uploadVideoToAws,
 * then uploadCover, then addProfileVideo, with each step started from the previous step's success
 * callback. Shared state (selectedAssetList, videoPath, chooseHashTagList, listChoice) is changed
 * by the picker result, the chips, the flow-layout tags and event-bus callbacks. After each
 * change, videoOrImageShow and setRightState are rerun so the layout and the post button match
 * that state.
 */
package com.ralrofen.moment.new_moment

import android.content.Intent
import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.text.Layout
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FileUtils
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.ServerTypeConfig
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.AwsStorageEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MaxTagReminderDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.ChangeCoverEvent
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goAgreement
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.MediaHelper
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UploadVideoHelper
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.view.nachos.NachoTextView
import com.ralrofen.common.view.nachos.validator.ChipifyingNachoValidator
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.common.widget.preview.AddPicturePreviewDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.md5Characters32
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R
import com.ralrofen.moment.entity.CacheMoment
import com.ralrofen.moment.service.PostMomentService
import com.ralrofen.moment.ui.add.MomentAllTagSourceAdapter
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Opened through the router by this path. After setup, every change to the selection goes through
 * the shared lists declared below.
 */
@Route(path = "/moment/addMoment2")
class AddMomentActivity2 : BaseActivity() {

    private val tvNote by bind<TextView>(R.id.tv_note)
    private val tvServiceAgreement by bind<TextView>(R.id.tv_service_agreement)

    private val etNachoContent by bind<NachoTextView>(R.id.et_nacho_content)
    /**
     * Index into selectedAssetList of the photo sent to cropping. The preview's crop action sets
     * it, and onPhotoCropEvent reads it and then resets it to 0.
     */
    internal var currentPhotoIndex = 0
    private val photoRecycler by bind<RecyclerView>(R.id.photos_recycle)
    private val rvLabelSourceList by bind<RecyclerView>(R.id.rvLabelSourceList)
    private val ivVideo by bind<ImageView>(R.id.ivVideo)
    private val tvCover by bind<TextView>(R.id.tvCover)
    private val ivPlayVideo by bind<ImageView>(R.id.ivPlayVideo)
    private val gpVideo by bind<Group>(R.id.gpVideo)
    private val ivDeleteVideo by bind<ImageView>(R.id.ivDeleteVideo)
    private val tvAddPhotos by bind<TextView>(R.id.tvAddPhotos)
    private val tvAddPhotoContent by bind<TextView>(R.id.tvAddPhotoContent)
    private val scrollView by bind<ScrollView>(R.id.scrollView)
    private val tvAddMoment by bind<TextView>(R.id.tvAddMoment)
    private val tvFlowMore by bind<TextView>(R.id.tv_flow_more_tags)

    private val momentsFlowLayout by bind<FlowLayout>(R.id.momentsFlowLayout)

    /**
     * Post button created in initToolBar. It is null before that, so the safe calls in
     * setRightState do nothing if they run earlier.
     */
    private var rightText: TextView? = null

    /**
     * An empty path means photo mode. Any other value makes the post button upload a video. When
     * the video-tab bool is also on, the video group is shown instead of the photo grid.
     */
    internal var videoPath = ""
    /**
     * Read from the OPEN_FROM extra and used only as a parameter of the analytics event in
     * logVideoUpload.
     */
    private var openFrom = ""
    /**
     * Number of flow-layout checkboxes currently checked, recounted by resetAllTag. The flow click
     * handler compares it with totalTagMaxTimes.
     */
    private var checkCount = 0
    /**
     * Descriptions of the tags selected through the flow layout. The chip-remove listener removes
     * the chip's text from here.
     */
    private val listChoice = mutableListOf<String>()

    /**
     * Tag from the OPEN_FROM_ADD_HASHTAG extra, looked up in hashTagList by id. It stays null when
     * no tag there matches.
     */
    private var hasAddTag: TagEntity? = null

    private lateinit var tagAdapter: MomentAllTagSourceAdapter

    private lateinit var photoAdapter: MomentItemPicturePagerAdapter
    private var uploadVideoHelper = UploadVideoHelper(this as LifecycleOwner)
    internal var previewDialog: AddPicturePreviewDialog? = null
    /**
     * Every available hashtag as a TagEntity. It is filled from TypeConfig in initBeforeSetContent
     * and refilled by enforceUpdateTags.
     */
    private val hashTagList = mutableListOf<TagEntity>()
    /**
     * Tags the user picked. Their ids become the tags parameter of addProfileVideo, and the list
     * itself is carried in CacheMoment.
     */
    private val chooseHashTagList = mutableListOf<TagEntity>()
    /**
     * Passed by reference to photoAdapter. Every clear or add must be followed by notifyPhotoData
     * so the grid shows the same items.
     */
    internal val selectedAssetList = mutableListOf<AssetEntity>()
    /**
     * Length in whole seconds: the millisecond metadata is divided by 1000, so 65432 ms becomes
     * 65.
     */
    internal var videoDuration = 0L
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * First frame of the video, which ChangeCoverEvent may replace. It is sent by uploadCover and
     * recycled in onDestroy.
     */
    private var videoCover: Bitmap? = null
    private val eachTagMaxTimes = 1 //每个tag最多能选多少次
    private val totalTagMaxTimes = 2 //所有tag最多选多少次
    private val contentMaxLength = 2000 //内容最多长度
    private var softKeyBoardListener: SoftKeyBoardListener? = null

    override fun getLayoutId() = R.layout.activity_add_moment_2

    /**
     * Order matters here. initToolBar creates rightText before setRightState reads it, and
     * initIntentData runs last so the intent's video and tag are applied after the views and
     * adapters are set up.
     */
    override fun initView() {
        initToolBar()
        initTextAgreement()
        initPhotoVideo()
        initTags()
        initContent()
        setRightState()
        setupChipTextView()
        initIntentData()
    }

    private fun initToolBar() {
        with(toolbar) {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                showBackDialog()
            }
            center(
                text = if (TextUtils.isEmpty(videoPath)) string(com.ralrofen.common.R.string.posted_a_moment_video) else string(
                    com.ralrofen.common.R.string.posted_a_video
                ),
                maxLines = 2
            )
                .click {
                    // Tapping the title scrolls the form back to its top.
                    scrollView.scrollTo(0, 0)
                }
            rightText = right(text = string(com.ralrofen.common.R.string.post_upper))
            // The branch is chosen at tap time. A video set later by the intent or the picker
            // therefore routes the post to uploadVideo.
            rightText?.click {
                if (TextUtils.isEmpty(videoPath)) {
                    //保存到后台
                    postMoment()
                } else {
                    //前端上传
                    uploadVideo()
                }
            }
        }
    }

    /**
     * The whole tips sentence is shown, and only the substring matching label_service_agreement is
     * clickable. For example, if the label starts at index 20 and has 17 characters, the span
     * covers 20 to 37. The same bool resource picks the video or the non-video wording here, in
     * tvNote and in the hint.
     */
    private fun initTextAgreement() {
        val color = color(com.ralrofen.common.R.color.text_theme)
        tvServiceAgreement.buildSpannableString {
            val agreement = string(com.ralrofen.common.R.string.label_service_agreement)
            val tips =
                if (boolean(com.ralrofen.common.R.bool.moment_need_video_tab)) {
                    string(com.ralrofen.common.R.string.add_moment_service_agreement_video_2)
                } else {
                    string(com.ralrofen.common.R.string.add_moment_service_agreement_2)
                }
            val indexStart = tips.indexOf(agreement)
            addTextByIndex(
                tips,
                indexStart,
                indexStart + agreement.length,
                false
            ) {
                clickableSpan = {
                    goAgreement()
                }
                updateDrawState = {
                    it.color = color
                    it.isUnderlineText = false
                    it.isFakeBoldText = true
                }
            }
        }
        tvNote.text = if (tvNote.boolean(com.ralrofen.common.R.bool.moment_need_video_tab)) {
            string(com.ralrofen.common.R.string.add_moment_service_agreement_video_1)
        } else {
            string(com.ralrofen.common.R.string.add_moment_service_agreement_1)
        }
        etNachoContent.hint = if (etNachoContent.boolean(com.ralrofen.common.R.bool.moment_need_video_tab)) {
            string(com.ralrofen.common.R.string.what_s_on_your_mind)
        } else {
            string(com.ralrofen.common.R.string.what_s_on_your_mind_no_video)
        }
    }

    private fun initContent() {
        // The counter runs from 0 to contentMaxLength and is always shown. Each text change
        // re-evaluates the post button.
        etNachoContent.wrapperContent(
            this,
            limitAction = {
                minCount = 0
                maxCount = contentMaxLength
                alwaysShow = true
            },
            textChanged = {
                setRightState()
                true
            }
        )
        etNachoContent.fixScrollClash()
        // The first callback scrolls the form to tvAddMoment after a delay (see scrollTo). The
        // second callback does nothing.
        softKeyBoardListener = SoftKeyBoardListener(
            this,
            {
                scrollTo(tvAddMoment)
            },
            {}
        )
    }

    /**
     * 加载photo or video 相关
     */
    private fun initPhotoVideo() {
        // The adapter receives this list object itself, so it starts empty and later changes to
        // the list show up after a notify.
        selectedAssetList.clear()
        // onDelete removes the asset, then refreshes the grid, the photo/video layout and the post
        // button in that order. onClick opens the full-screen preview at the tapped position.
        photoAdapter = MomentItemPicturePagerAdapter(
            this,
            selectedAssetList,
            onDelete = { removeItem ->
                selectedAssetList.remove(removeItem)
                notifyPhotoData()
                videoOrImageShow()
                setRightState()
            },
            onClick = { position, _ ->
                showPreviewDialog(position)
            }
        )
        photoRecycler.apply {
            layoutManager = GridLayoutManager(this@AddMomentActivity2, 3)
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
            adapter = photoAdapter
        }
        // After the OK button, the path and the asset list are both cleared, because handleResult
        // also keeps a picked video in selectedAssetList.
        ivDeleteVideo.click {
            deletePhotoDialog(false) {
                videoPath = ""
                selectedAssetList.clear()
                videoOrImageShow()
                setRightState()
            }
        }
        ivPlayVideo.click {
            goPlayVideo(
                videoUri = videoPath
            )
        }
        tvCover.click {
            // The path is copied at tap time and passed to the cover-select screen. A new cover
            // comes back through onUpdateCoverEvent.
            val path = videoPath
            go("/videoCover/select", param = {
                withString("EXTRA_VIDEO_PATH", path)
            })
        }

        videoOrImageShow()
        // On success, the attach ids go to the String overload of addProfileVideo. On failure,
        // loading is dismissed and a failed event is logged, with no toast.
        uploadVideoHelper.setUploadCallback(object : UploadVideoHelper.FileUploadCallback {
            override fun onStart() {
                showLoading()
            }

            override fun onSuccess(uploadResult: UploadVideoHelper.UploadEntity) {
                dismissLoading()
                addProfileVideo(uploadResult.videoAttachId, uploadResult.coverAttachId)
            }

            override fun onFailed(error: Exception) {
                dismissLoading()
                logVideoUpload(success = false)
            }
        })
    }

    private fun showPreviewDialog(position: Int) {
        // The preview gets the current asset paths. Its done action opens a menu whose only item
        // is crop, for the photo at the index the preview reports.
        previewDialog = AddPicturePreviewDialog(
            context = this,
            photos = selectedAssetList.map { it.path },
            startPosition = position,
            onClickDone = { index ->
                MoreDialog.Builder(this).apply {
                    addItem(
                        MoreDialog.Item(
                            com.ralrofen.common.R.drawable.icon_crop_photo,
                            "CROP PHOTO"
                        ) to {
                            // The index is stored before the crop starts, because the crop result
                            // arrives later as a ClipPhotoEvent with no position in it.
                            currentPhotoIndex = index
                            jumpEditPhoto(selectedAssetList[index].path)
                        }
                    )
                    cancelButton()
                }
                    .build()
                    .show()
                false
            })
        previewDialog?.show()
    }

    /**
     * 跳转到编辑图片页面
     * @param path 需要编辑图片的路径
     */
    internal fun jumpEditPhoto(path: String) {
        // The photo permission is requested first, and the cropper only starts inside its
        // callback. onPhotoCropEvent is the subscriber for the ClipPhotoEvent type passed here.
        PermissionHelper.requestByPhoto(this) {
            MediaHelper.photoClip(
                path,
                ClipPhotoEvent::class.java,
                toMoment = true
            )
        }
    }

    /**
     * 强制更新所有的tags
     */
    private fun enforceUpdateTags() {
        // The server options are fetched only while the cached hashtag config is marked local. On
        // success, the config is updated and hashTagList is rebuilt from the server hashtags.
        if (TypeConfig.getInstance().typeHashTag.isLocal) {
            ApiService.api.getProfileOption()
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(success = { config: ServerTypeConfig ->
                    TypeConfig.getInstance().updateTypeConfig(config)
                    hashTagList.clear()
                    fillTagsData(config.hashtags)
                    if (::tagAdapter.isInitialized) {
                        // This runs from initBeforeSetContent, possibly before initTags creates
                        // tagAdapter, or when initTags returned early, so the adapter is refreshed
                        // only if it exists.
                        tagAdapter.setList(hashTagList)
                    }
                }))
        }
    }


    private fun setupChipTextView() {
        etNachoContent.apply {
            setNachoValidator(ChipifyingNachoValidator())
            enableEditChipOnTouch(true, true)
            disableEditChipOnTouch()

            // A removed chip is matched by its text against each chosen tag's descr and against
            // listChoice. resetAllTag then unchecks the matching flow-layout box and recounts.
            setOnChipRemoveListener {
                chooseHashTagList.removeAll { item -> item.descr == it.text.toString() }
                notifyTagData()
                listChoice.remove(it.text)
                resetAllTag()
            }
        }
    }

    internal fun videoOrImageShow() {
        // The video group is shown only when the video-tab bool is on and a path is set. In every
        // other case the photo grid is shown and refreshed.
        if (boolean(com.ralrofen.common.R.bool.moment_need_video_tab) && videoPath.isNotEmpty()) {
            photoRecycler.gone()
            gpVideo.visible()
            showVideoImage()
        } else {
            gpVideo.gone()
            photoRecycler.visible()
            notifyPhotoData()
        }

        if (!boolean(com.ralrofen.common.R.bool.moment_need_video_tab)) {
            // Without the video tab, the label is formatted with the current photo count and 9.
            // For 3 photos it uses 3 and 9, and then "*" is appended in both branches.
            tvAddPhotos.text = string(com.ralrofen.common.R.string.add_photo_0_max, selectedAssetList.size, 9)
            tvAddPhotoContent.text = string(com.ralrofen.common.R.string.label_add_photo_content_singing)
        } else {
            tvAddPhotos.text = string(com.ralrofen.common.R.string.label_add_photo_video)
            tvAddPhotoContent.text = string(com.ralrofen.common.R.string.label_add_photo_video_content_singing)
            tvAddPhotoContent.visible()
        }
        tvAddPhotos.text = tvAddPhotos.text.toString() + "*"
    }


    /**
     * 加载tag 相关
     */
    private fun initTags() {
        // Tag UI is built only when the post-hash-tag bool is on. With an empty hashTagList it
        // returns before building the list or the flow layout.
        if(!boolean(com.ralrofen.common.R.bool.moment_need_post_hash_tag)) {
            return
        }
        if (hashTagList.isEmpty()) {
            rvLabelSourceList.gone()
            return
        }
        rvLabelSourceList.gone()
        rvLabelSourceList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Only the last tag gets 32dp of right spacing. With 5 tags, position 4 gets it
                // and positions 0 to 3 get 0.
                if (parent.getChildAdapterPosition(view) + 1 == hashTagList.size) {
                    outRect.right = 32.dp2Px()
                } else {
                    outRect.right = 0
                }
            }
        })
        tagAdapter = MomentAllTagSourceAdapter(chooseHashTagList).apply {
            setList(hashTagList)
            setOnItemClickListener { _, _, position ->
                val chooseTagItem = hashTagList[position]
                // The checks run in order. A tag already chosen eachTagMaxTimes times is toggled
                // off. Otherwise a full selection shows the max dialog. Otherwise a tag that would
                // not fit in the text is ignored.
                val tagCount = chooseHashTagList.count { it.id == chooseTagItem.id }
                if (tagCount >= eachTagMaxTimes) {
                    etNachoContent.removeChip(hashTagList[position].descr)
                    chooseHashTagList.remove(hashTagList[position])
                    notifyTagData()
                    return@setOnItemClickListener
                }
                if (chooseHashTagList.size >= totalTagMaxTimes) {
                    MaxTagReminderDialog(
                        this@AddMomentActivity2,
                        string(com.ralrofen.common.R.string.max_reached),
                        string(com.ralrofen.common.R.string.max_tag_reached_detail)
                    ).show()
                    return@setOnItemClickListener
                }
                // The chip needs its text plus one extra character. With 1995 characters typed, a
                // 5-character tag gives 1995 + 5 + 1 = 2001, which is over 2000, so it is
                // rejected.
                if (etNachoContent.text.length + hashTagList[position].descr.length + 1 > contentMaxLength) {
                    return@setOnItemClickListener
                }
                hashTagList[position].start = etNachoContent.text.length
                hashTagList[position].end = hashTagList[position].descr.length
                chooseHashTagList.add(chooseTagItem)
                etNachoContent.addChip(hashTagList[position].descr)
                // Only the tapped item is redrawn, so its selected look can follow
                // chooseHashTagList, which the adapter received at construction.
                tagAdapter.notifyItemChanged(position)
                setRightState()
            }
        }
        rvLabelSourceList.apply {
            itemAnimator = null
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
            adapter = tagAdapter
        }

        momentsFlowLayout.fixInsetsByPadding()

        // The flow layout is built from TypeConfig's hashtag data rather than from hashTagList.
        // Its click handler reads each item's tagKey, which initFlowData stores.
        TypeConfig.getInstance().typeHashTag.data.apply {
            initMomentFlowLayout(momentsFlowLayout, this, tvFlowMore) {
                val tagKey = it.getTag(com.ralrofen.common.R.id.tagKey) as Long
                val descr = TypeConfig.getInstance().typeHashTag.getValueByKey(tagKey)
                // A selected description is toggled off in listChoice, in the chips and in
                // chooseHashTagList. The match in chooseHashTagList is by id string.
                if (listChoice.contains(descr)) {
                    listChoice.remove(descr)
                    etNachoContent.removeChip(descr)
                    chooseHashTagList.removeIf { item -> item.id == tagKey.toString() }
                } else {
                    // Room check. With 1990 characters typed, a 10-character tag gives 10 >= 2000
                    // - 1990, so nothing is added.
                    if (descr.length >= contentMaxLength - etNachoContent.text.length) {
                        return@initMomentFlowLayout
                    }
                    // checkCount comes from the last resetAllTag. At totalTagMaxTimes, the max
                    // dialog is shown instead of adding the tag.
                    if (checkCount < totalTagMaxTimes) {
                        listChoice.add(descr)
                        etNachoContent.addChip(descr)
                        chooseHashTagList.add(TagEntity().apply {
                            id = tagKey.toString()
                            this.descr = descr
                        })
                    } else {
                        MaxTagReminderDialog(
                            this@AddMomentActivity2,
                            string(com.ralrofen.common.R.string.max_reached),
                            string(com.ralrofen.common.R.string.max_tag_reached_detail)
                        ).show()
                    }
                }
                // Re-syncs every checkbox with listChoice and refreshes checkCount for the next
                // click.
                resetAllTag()
            }
        }
    }

    // 重置已选中的选项, 并记录最新的数量
    internal fun resetAllTag() {
        // The count is rebuilt from scratch by checking each flow child's description against
        // listChoice, so it always equals the number of checked boxes.
        checkCount = 0
        (0 until momentsFlowLayout.childCount).forEach {
            val item = momentsFlowLayout.getChildAt(it)
            val checkbox = item.findViewById<CheckBox>(R.id.checkbox)
            val tagKey = item.getTag(com.ralrofen.common.R.id.tagKey) as Long
            val descr = TypeConfig.getInstance().typeHashTag.getValueByKey(tagKey)
            checkbox.isChecked = listChoice.contains(descr)
            if (listChoice.contains(descr)) {
                checkCount++
            }
        }
    }

    private fun initMomentFlowLayout(
        flowView: FlowLayout,
        dataList: List<TypeEntity>,
        tvFlowMore: TextView,
        onItemClickListener: View.OnClickListener
    ) {
        // 计算哪些需要显示
        val isExpanded = initFlowData(flowView, dataList, false, onItemClickListener)
        // The toggle is visible only when the collapsed layout could not fit every tag in its
        // rows.
        if (isExpanded) {
            tvFlowMore.visible()
        } else {
            tvFlowMore.gone()
        }
        tvFlowMore.click {
            // The expanded state is kept as a view tag on tvFlowMore. Each tap rebuilds the layout
            // in the other state and flips the tag.
            val expanded = tvFlowMore.getTag(com.ralrofen.common.R.id.tagBool) == true
            if (expanded) {
                initFlowData(flowView, dataList, onTagClickListener = onItemClickListener)
                tvFlowMore.text = string(com.ralrofen.common.R.string.label_see_more)
            } else {
                initFlowData(flowView, dataList, true, onItemClickListener)
                tvFlowMore.text = string(com.ralrofen.common.R.string.label_see_less)
            }
            tvFlowMore.setTag(com.ralrofen.common.R.id.tagBool, !expanded)
            // initFlowData inflates new unchecked checkboxes, so the selection is applied to them
            // again here.
            resetAllTag()
        }
    }

    internal fun initFlowData(
        flowLayout: FlowLayout,
        dataList: List<TypeEntity>,
        expand: Boolean = false,
        onTagClickListener: View.OnClickListener
    ): Boolean {
        // lines holds the last index to add, not a row count. Expanded, it is the last index of
        // the list, so every tag is added.
        var lines = dataList.count() - 1
        flowLayout.removeAllViews()

        // 只计算未展开的item, 已展开就不需要计算了
        var hasMore = false
        if (!expand) {
            lines = calculateItemLine(dataList.map { it.value })
            hasMore = lines < dataList.count() - 1
        }
        for ((index, typeEntity) in dataList.withIndex()) {
            val (key, descr) = typeEntity
            val context = this
            val item = UIHelper.inflate(context, R.layout.item_moment_choose_tag)
            val lnlContent = item.findViewById<LinearLayout>(R.id.lnlContent)
            val checkbox = item.findViewById<CheckBox>(R.id.checkbox)
            checkbox.setBackgroundResource(R.drawable.selector_item_moment_tag_back)
            checkbox.setTextColor(context.color(com.ralrofen.libs.R.color.text_theme))
            checkbox.text = descr
            checkbox.isChecked = false
            // The key and description are stored on the clickable row so the click listener can
            // find which tag was tapped.
            lnlContent.setTag(com.ralrofen.common.R.id.tagKey, key)
            lnlContent.setTag(com.ralrofen.common.R.id.tagValue, descr)
            lnlContent.setOnClickListener(onTagClickListener)
            // 将 item 添加到 flow 中
            flowLayout.addView(item, null)

            // The check runs after addView, so the item at index lines is still added before the
            // loop stops.
            if (index + 1 > lines)
                break
        }
        return hasMore
    }

    /**
     * Each tag is measured with the tag TextView's paint, plus 36dp, and the tags are packed into
     * rows of screen width minus 32dp. When a tag overflows, a new row starts, and passing maxLine
     * returns the index before it. For example, at width 1000 with tags of 400, tag 2 starts row 2
     * and tag 4 would start row 3, so it returns 3. An empty list returns -1.
     */
    private fun calculateItemLine(contentList: List<String>, maxLine: Int = 2): Int {
        val item = UIHelper.inflate(this, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
        val tvOle = item.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        val vWidth = resources.displayMetrics.widthPixels - 32.dp2Px() //左右间距
        val paint = tvOle.paint
        var currentWidth = vWidth
        var line = 1
        contentList.forEachIndexed { index, s ->
            val itemWidth = (Layout.getDesiredWidth(s, 0, s.length, paint)).toInt() + 36.dp2Px()
            if (currentWidth < itemWidth) {
                line++
                if (line > maxLine) {
                    return index - 1
                }
                currentWidth = vWidth //换行
            }
            currentWidth -= itemWidth
        }

        return contentList.count() - 1  // 长度是从1开始的, index是从0开始的
    }

    private fun initIntentData() {
        // A missing extra gives an empty openFrom rather than null.
        openFrom = intent.getStringExtra("OPEN_FROM") ?: ""
        // The recorded or edited video handed on by the video editor.
        intent.getStringExtra("KEY_VIDEO_PATH")?.let {
            videoPath = it
            videoOrImageShow()
            setRightState()
        }

        // tag
        val addTag = intent.getSerializableExtra("OPEN_FROM_ADD_HASHTAG")

        // The extra must be a TypeEntity. Its key is compared as a string with hashTagList ids,
        // and a chip is added only when a match exists.
        if (addTag == null || addTag !is TypeEntity) {
            return
        }
        hasAddTag = hashTagList.firstOrNull { it.id == addTag.key.toString() }
        if (hasAddTag != null) {
            chooseHashTagList.add(hasAddTag!!)
            etNachoContent.addChip(hasAddTag!!.descr)
        }
        setRightState()
        notifyTagData()
    }

    /**
     * Items are appended without clearing the list, so enforceUpdateTags clears hashTagList before
     * calling this.
     */
    private fun fillTagsData(list: List<TypeEntity>) {
        if (list.isNotEmpty()) {
            hashTagList.addAll(list.map {
                TagEntity().apply {
                    id = it.key.toString()
                    descr = it.value
                }
            }.toMutableList())
        }
    }

    override fun initBeforeSetContent() {
        // Registered here and unregistered in onDestroy, so the cover and crop events are received
        // while the screen exists.
        EventBusHelper.register(this)

        fillTagsData(
            TypeConfig.getInstance().typeHashTag.data,
        )
        enforceUpdateTags()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        openFrom =
            intent?.getStringExtra("OPEN_FROM") ?: ""
        // A new OPEN_FROM replaces the old one, or becomes empty. A missing KEY_VIDEO_PATH keeps
        // the current video, and the layout is refreshed only when a path is set.
        videoPath = intent?.getStringExtra("KEY_VIDEO_PATH") ?: videoPath
        // openFrom feeds logVideoUpload. When a video is set, it is shown with its thumbnail and
        // upload metadata.
        if (videoPath.isNotEmpty()) {
            videoOrImageShow()
            setRightState()
        }
    }

    internal fun setRightState() {
        // The post button is enabled only when at least one asset or a video path exists. Text and
        // tags alone leave it disabled.
        if (selectedAssetList.isEmpty() && videoPath.isEmpty()) {
            rightText?.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
            rightText?.isEnabled = false
        } else {
            rightText?.setTextColor(color(com.ralrofen.common.R.color.text_theme))
            rightText?.isEnabled = true
        }
    }

    /**
     * 显示视频的第一帧
     */
    private fun showVideoImage() {
        // A new scope is created on each call. Exceptions not caught inside are only printed by
        // the handler.
        CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, t ->
            t.printStackTrace()
        }).launch(Dispatchers.Main) {
            // setDataSource reads the file, so it runs on IO; the frame and metadata reads then
            // run on Main. A file that cannot be read is shown as a toast and dropped, as the
            // delete button drops a video.
            val mediaMetadataRetriever = try {
                withContext(Dispatchers.IO) {
                    val mediaMetadataRetriever = MediaMetadataRetriever()
                    mediaMetadataRetriever.setDataSource(videoPath)
                    mediaMetadataRetriever
                }
            } catch (e: Exception) {
                ToastUtils.textToast(e.message)
                videoPath = ""
                selectedAssetList.clear()
                videoOrImageShow()
                setRightState()
                return@launch
            }
            videoCover = mediaMetadataRetriever.frameAtTime
            // The duration metadata is a millisecond string converted to whole seconds. Missing
            // metadata gives 0.
            videoDuration =
                (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toInt()
                    ?: 0) / 1000L

            videoWidth =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toInt() ?: 0
            videoHeight =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toInt() ?: 0
            // The retriever is released after every read and before the views are updated.
            mediaMetadataRetriever.release()
            ivVideo.visible()
            ivDeleteVideo.visible()
            ivPlayVideo.visible()
            ivDeleteVideo.visible()


            ivVideo.load(videoCover)

            // The cover, when a frame was obtained, and the size and duration metadata are handed
            // to uploadVideoHelper.
            uploadVideoHelper.apply {
                videoCover?.let { setCover(it) }
                setVideo(videoPath, videoDuration, videoWidth, videoHeight)
            }
        }
    }

    /**
     * Removes from the given list every path that is not an existing file, and returns whether any
     * were removed. For [a, b] with b missing, the list becomes [a] and the result is true.
     */
    private fun isPathsNotFound(photos: MutableList<String>): Boolean {
        val removes: MutableList<String> = ArrayList()
        for (s in photos) {
            if (!FileUtils.isFileExists(s)) {
                removes.add(s)
            }
        }
        photos.removeAll(removes)
        return removes.isNotEmpty()
    }

    /**
     * 添加moment
     */
    private fun postMoment() {
        // The paths are copied, so pruning missing files never changes selectedAssetList. A
        // missing file only causes a toast, and the post continues with the remaining paths.
        val photos = selectedAssetList.map { it.path }.toMutableList()
        val isPathsNotFound = isPathsNotFound(photos)
        if (isPathsNotFound) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.image_path_not_found))
        }
        // The moment holds the current time, the trimmed text, the surviving paths and the chosen
        // tags. PostMomentService receives it as an extra, and the screen finishes without waiting
        // for it.
        val momentCache = CacheMoment(
            System.currentTimeMillis(),
            etNachoContent.text.trim().toString(),
            photos,
            chooseHashTagList
        )
        val postIntent =
            Intent(this, PostMomentService::class.java)
        postIntent.putExtra("moment_cache", momentCache)
        startService(postIntent)
        finish()
    }

    private fun uploadVideo() {
        // Loading shown here is dismissed by whichever step of the chain fails, or by
        // uploadVideoSuccess.
        showLoading()
        getAwsSign()
    }

    private fun getAwsSign() {
        val fileVideo = File(videoPath)
        // The arguments sent are the duration in seconds, the type "video", the file name, and the
        // extension after the last dot ("clip.mp4" gives "mp4", no dot gives ""). Then come the
        // width, the height, the size in bytes and an md5-style string of the File's hashCode. The
        // end callback clears the video state and shows the uploaded dialog.
        ApiService.api.getAwsSign(
            videoDuration.toInt(),
            "video",
            fileVideo.name,
            videoPath.substringAfterLast('.', ""),
            videoWidth,
            videoHeight,
            fileVideo.length(),
            fileVideo.hashCode().toString().md5Characters32()
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                success = { result: AwsStorageEntity ->
                    uploadVideoToAws(result.s3url, result.attachId)
                },
                fail = { e: ApiException ->
                    logVideoUpload(false)
                    dismissLoading()
                    ToastUtils.textToast(e.message)
                },
                end = { _: AwsStorageEntity ->
                    dismissLoading()
                    videoPath = ""
                    videoDuration = 0
                    selectedAssetList.clear()
                    videoOrImageShow()
                    setRightState()
                    CustomAlertDialog.showVideoUploadedDialog(this).show()
                }
            ))
    }

    /**
     * The file is sent as a raw PUT body to the URL returned by getAwsSign. OkHttp calls back off
     * the main thread, so all UI work goes through runOnUiThread.
     */
    private fun uploadVideoToAws(s3Url: String, attachId: Int) {
        val file = File(videoPath)
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val body = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        builder.addFormDataPart("file", file.name, body)
        val request = Request.Builder()
            .url(s3Url)
            .put(body)
            .build()

        OkHttpClient().newCall(request)
            .enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Flog.e("Fail:${e.message}")
                    runOnUiThread {
                        dismissLoading()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response after the status is read. Only a successful status
                    // moves on to uploadCover.
                    val successful = response.use { it.isSuccessful }
                    if (successful) {
                        runOnUiThread {
                            uploadCover(attachId.toString())
                        }
                    } else {
                        runOnUiThread {
                            logVideoUpload(false)
                            dismissLoading()
                            ToastUtils.textToast(string(com.ralrofen.common.R.string.net_error))
                        }
                    }
                }
            })
    }

    private fun uploadCover(videoAttachId: String) {
        // The current videoCover, which may have been replaced by ChangeCoverEvent, is converted
        // to bytes and sent as the "file" part named "cover".
        val bitmap = ConvertUtils.bitmap2Bytes(videoCover)
        val body = MultipartBody.Part.createFormData(
            "file", "cover", bitmap.toRequestBody(
                "multipart/form-data".toMediaTypeOrNull()
            )
        )
        ApiService.api.uploadFile(listOf(body))
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                success = { list: List<PhotoEntity> ->
                    addProfileVideo(videoAttachId, list.first())
                },
                fail = { e: ApiException ->
                    logVideoUpload(false)
                    dismissLoading()
                    ToastUtils.textToast(e.message)
                }
            ))
    }

    /**
     * Content is the trimmed text. Tag ids are joined with ", ", so ids 3 and 7 give "3, 7", and
     * no tags gives null.
     */
    private fun addProfileVideo(videoAttachId: String, coverEntity: PhotoEntity) {
        val content = etNachoContent.text.trim().toString()
        val tags = if (chooseHashTagList.isNotEmpty()) chooseHashTagList.joinToString(", ") {
            it.id
        } else null
        ApiService.api.addProfileVideo(
            videoAttachId,
            coverEntity.attachId,
            content,
            tags = tags
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                success = { entity: ProfileVideoEntity ->
                    logVideoUpload()
                    uploadVideoSuccess(entity)
                },
                fail = { e: ApiException ->
                    logVideoUpload(false)
                    dismissLoading()
                    ToastUtils.textToast(e.message)
                }
            ))
    }

    /**
     * This variant reads rawText and moves the tags' tagContent to the front. The joined tag text
     * T is removed from the content. If anything remains, the content becomes T, a newline, then
     * the rest. If nothing remains, the raw text is sent unchanged.
     */
    private fun addProfileVideo(videoId: String, coverId: String) {
        var content = etNachoContent.rawText.trim()
        var tagIds: String? = null
        if (chooseHashTagList.isNotEmpty()) {
            tagIds = chooseHashTagList.joinToString(", ") { it.id }
            val tagContent = chooseHashTagList.joinToString(" ") { it.tagContent }
            val leftContent = content.replace(tagContent, "")
            if (leftContent.isNotEmpty()) {
                content = "$tagContent\n$leftContent"
            }
        }
        ApiService.api.addProfileVideo(
            videoId,
            coverId,
            content,
            tags = tagIds
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                success = { entity: ProfileVideoEntity ->
                    logVideoUpload()
                    uploadVideoSuccess(entity)
                },
                fail = { e: ApiException ->
                    logVideoUpload(false)
                    dismissLoading()
                    ToastUtils.textToast(e.message)
                }
            ))
    }

    private fun notifyPhotoData() {
        // A full refresh is used because deletions, replacements and crops all change the shared
        // list in place.
        photoAdapter.notifyDataSetChanged()
    }

    private fun notifyTagData() {
        tagAdapter.notifyDataSetChanged()
    }

    /**
     * The new video is added to the cached user's profile video list when both exist.
     * UpdateProfileVideoEvent is posted, then the screen shows a success toast and closes.
     */
    private fun uploadVideoSuccess(videoEntity: ProfileVideoEntity) {
        UserManager.getInstance().user?.profileVideo?.add(videoEntity)
        EventBusHelper.post(UpdateProfileVideoEvent())
        ToastUtils.textToast(
            string(com.ralrofen.common.R.string.video_success),
            level = ToastUtils.TOAST_LEVEL_SUCCESS
        )
        dismissLoading()
        finish()
    }

    /**
     * 添加video 日志
     * @param success true:成功, false:失败
     */
    private fun logVideoUpload(success: Boolean = true) {
        // Each call logs whether the upload succeeded, together with openFrom.
        AnalysisHelper.logEvent(
            "Edit_Profile_Post_Video_Page_Post", hashMapOf(
                "Result" to if (success) "Successful" else "Failed",
                "Key_Page_Open_From" to openFrom
            )
        )
    }

    private fun showBackDialog() {
        // The screen closes directly only when nothing was entered: blank text, no assets, no
        // video and no tags. Otherwise the discard dialog's left action closes it.
        if (etNachoContent.text.toString().trim().isEmpty() && selectedAssetList.size < 1 && videoPath.isEmpty() && chooseHashTagList.size <= 0) {
            finish()
        } else {
            CustomAlertDialog.getDiscardDialog(this, leftAction = {
                finish()
            }).show()
        }

    }

    /**
     * 处理选择图片的结果
     */
    private fun handleResult(data: Intent?) {
        // A null or empty picker result keeps the current selection. Otherwise the selection is
        // replaced, and when the first asset's type is 2, its path becomes videoPath while the
        // asset stays in the list.
        val selectedAssets =
            data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
        if (!selectedAssets.isNullOrEmpty()) {
            this.selectedAssetList.clear()
            this.selectedAssetList.addAll(selectedAssets)
            if (selectedAssets.first().type == 2) {
                this.videoPath = selectedAssets.first().path
            }
            notifyPhotoData()
            videoOrImageShow()
            setRightState()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateCoverEvent(event: ChangeCoverEvent) {
        // The old bitmap is replaced, and the preview reloads from the new one.
        videoCover = event.bitmap
        ivVideo.load(videoCover)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        // A null clip path returns early, leaving the asset and currentPhotoIndex unchanged.
        selectedAssetList[currentPhotoIndex].path = event.imageClipData.imagePath ?: return
        currentPhotoIndex = 0
        notifyPhotoData()
    }

    override fun onBackPressed() {
        // The system back button goes through the same check as the toolbar's back button.
        showBackDialog()
    }

    override fun onDestroy() {
        // The cover bitmap is recycled and the listeners are released before the base class tears
        // down.
        videoCover?.recycle()
        EventBusHelper.unregister(this)
        softKeyBoardListener?.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 10001 with result -1, which is Activity.RESULT_OK, is handled. Canceled
        // picks change nothing.
        if (requestCode == 10001 && resultCode == -1) {
            handleResult(data)
        }
    }

    private fun deletePhotoDialog(isPhoto: Boolean, delete: () -> Unit) {
        // isPhoto picks the photo or the video wording. delete runs only from the OK button, and
        // cancel does nothing.
        CustomAlertDialog(
            context = this,
            content = if (isPhoto) string(com.ralrofen.common.R.string.post_delete_photo_tips) else string(com.ralrofen.common.R.string.post_delete_video_tips),
            leftText = string(com.ralrofen.common.R.string.label_cancel),
            rightText = string(com.ralrofen.common.R.string.label_ok),
            rightAction = {
                delete()
            }
        ).show()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Each touch is first passed to hideInputWhenTouchOtherView, with the content field as its
        // list of views.
        hideInputWhenTouchOtherView(ev, mutableListOf(etNachoContent))
        // 必不可少，否则所有的组件都不会有TouchEvent了
        return super.dispatchTouchEvent(ev)

    }

    // 内容输入框获取焦点指定滑动到tv
    private fun scrollTo(view: View) {
        // The delay gives the layout time to change as the keyboard appears before view.top is
        // read. The view's top is measured within its parent.
        view.postDelayed({
            scrollView.smoothScrollTo(
                0,
                view.top
            )
        }, 400)
    }

}
