/*
 * Lets the signed-in user compose a post made of text, hashtags and either up to nine photos or,
 * when the moment_need_video_tab resource flag is on, a single video. A photo post is packed into
 * a CacheMoment and handed to PostMomentService, and the screen then finishes at once. A video
 * post runs a callback chain: request a signed upload target, PUT the file there, upload a cover
 * image, then create the profile video. selectedAssetList, chooseHashTagList and videoPath are
 * shared by every path. initBeforeSetContent fills hashTagList and hasAddTag, which initView
 * reads, so it must run first. EventBus handlers apply crop and cover results from other screens.
 */
package com.ralrofen.moment.ui.add

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.FileUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.ServerTypeConfig
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.AwsStorageEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.dialog.AllTagsDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MaxTagReminderDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.ChangeCoverEvent
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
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
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.moment.R
import com.ralrofen.moment.entity.CacheMoment
import com.ralrofen.moment.service.PostMomentService
import java.io.File
import java.io.IOException
import java.util.regex.Matcher
import java.util.regex.Pattern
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
import com.ralrofen.common.R as CommonR

class AddMomentActivity : BaseActivity() {

    private val ivAvatar: ImageView by bind(R.id.iv_avatar)
    private val tvUsername: TextView by bind(R.id.tv_username)
    private val tvServiceAgreement: TextView by bind(R.id.tvServiceAgreement)
    private val tvServiceAgreement2: TextView by bind(R.id.tvServiceAgreement2)
    private val etContent: EditText by bind(R.id.et_content)
    private val tvTextLength: TextView by bind(R.id.tvTextLength)
    private val photoRecycler: RecyclerView by bind(R.id.photos_recycle)
    private val rvLabelSourceList: RecyclerView by bind(R.id.rvLabelSourceList)
    private val ivVideo: ImageView by bind(R.id.ivVideo)
    private val tvCover: TextView by bind(R.id.tvCover)
    private val ivPlayVideo: ImageView by bind(R.id.ivPlayVideo)
    private val gpVideo: Group by bind(R.id.gpVideo)
    private val ivDeleteVideo: ImageView by bind(R.id.ivDeleteVideo)
    private val tvAddPhotos: TextView by bind(R.id.tvAddPhotos)
    private val tvAddPhotoContent: TextView by bind(R.id.tvAddPhotoContent)
    private val addTags: LinearLayout by bind(R.id.addTags)
    private val scrollView: ScrollView by bind(R.id.scrollView)

    /**
     * A non-empty value puts the screen in video mode and makes the post button start uploadVideo
     * instead of postMoment. It is set from a gallery result of type 2 and cleared by the delete
     * button or when the file cannot be read.
     */
    internal var videoPath: String? = null
    /**
     * Built with a string template, so a missing extra becomes the text "null". It is only sent as
     * an analytics parameter by logVideoUpload.
     */
    private var openFrom: String = ""

    /**
     * Sentinel path: an AssetEntity with this path renders as the add-photo tile. It is filtered
     * out of previews, photo counts and the posted path list.
     */
    internal val photoPlaceHolder = "photo_placeHolder"

    /**
     * The adapter and AllTagsDialog are given this same list object, so it is only changed in
     * place (clear/add) and never reassigned.
     */
    private val chooseHashTagList = mutableListOf<TagEntity>() //选中的Tag
    /**
     * Tag preselected from the launch intent; initView appends its text to the input at the end of
     * setup.
     */
    private var hasAddTag: TagEntity? = null
    /**
     * With a limit of 1, tapping a tag that is already selected in the tag row deselects it
     * instead of adding it again.
     */
    private val eachTagMaxTimes = 1 //每条动态同一个标签最多选中次数
    /**
     * Only checked in the tag row click handler; reaching it shows maxTagDialog.
     */
    private val totalTagMaxTimes = 20 //每条动态总共最多标签数
    private val contentMaxLength = 2000 //文字内容最多字符数
    /**
     * Also caps the adapter's item count and is passed to the gallery as max_count.
     */
    internal val uploadPhotoMaxCount = 9 //每条动态最多照片上传数
    /**
     * Assigned as the photo adapter's data, so after any change updateRecyclerView must be called
     * for the grid to follow.
     */
    internal val selectedAssetList = ArrayList<AssetEntity>()

    /**
     * Width and height in pixels from the video metadata, 0 when missing; they are sent with the
     * upload signing request.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Whole seconds, sent with the upload signing request.
     */
    internal var videoDuration: Int = 0

    companion object {
        private const val HASH_TAG_SUFFIX = ""
    }

    /**
     * Alternation of quoted tag descriptions; for tags "cat" and "dog" it is \Qcat\E|\Qdog\E, so
     * regex characters inside a description match literally.
     */
    private var allTagsDescStrMatch = "" //所有标签descr拼成的匹配串

    /**
     * fillTagsData replaces this with a new list, so an existing tag adapter needs setNewInstance
     * to show the new data.
     */
    private var hashTagList: MutableList<TagEntity> = mutableListOf()

    override fun getLayoutId() = R.layout.activity_add_moment

    /**
     * Picks the video or non-video agreement wording from the same resource flag, and makes the
     * service agreement label inside the second text clickable in the theme colour via
     * AgreementSpanClick.
     */
    private fun initTextAgreement() {
        val mColor = color(CommonR.color.text_theme)
        tvServiceAgreement2.buildSpannableString {
            val sp = string(CommonR.string.label_service_agreement)
            val tvStr = if (boolean(CommonR.bool.moment_need_video_tab)) {
                string(CommonR.string.add_moment_service_agreement_video_2)
            } else {
                string(CommonR.string.add_moment_service_agreement_2)
            }
            // Span range covers the label wherever it sits in the chosen sentence, from its first
            // occurrence to start plus its length.
            val start = tvStr.indexOf(sp)
            addTextByIndex(
                tvStr, start, start + sp.length, false, AgreementSpanClick(mColor, this@AddMomentActivity)
            )
        }
        if (tvServiceAgreement.boolean(CommonR.bool.moment_need_video_tab)) {
            tvServiceAgreement.text = string(CommonR.string.add_moment_service_agreement_video_1)
        } else {
            tvServiceAgreement.text = string(CommonR.string.add_moment_service_agreement_1)
        }

    }

    /**
     * Builds the header, photo grid, video controls, tag row and text input. It reads hashTagList
     * and hasAddTag, which initBeforeSetContent has already filled.
     */
    @Suppress("INVISIBLE_SETTER")
    override fun initView() {
        initToolBar()
        ivAvatar.load(UserManager.getInstance().getUser()?.avatar, "option_circle", isAvatar = true)
        tvUsername.text = StringUtils.deleteSugar(UserManager.getInstance().getUser()?.username)
        initTextAgreement()

        // The grid starts with only the placeholder, so just the add tile shows.
        selectedAssetList.clear()
        selectedAssetList.add(AssetEntity(photoPlaceHolder))
        val momentAdapter = MomentItemPicturePagerAdapter().apply {
            data = selectedAssetList
            // The preview lists real photos only, so the position is shifted down by one when the
            // placeholder is first; e.g. tapping grid position 3 opens preview index 2.
            setOnItemClickListener { _, _, position ->
                showPreviewDialog(if (selectedAssetList.firstOrNull()?.path == photoPlaceHolder) position - 1 else position)
            }
        }
        photoAdapter = momentAdapter
        // Clearing the path and redrawing returns the screen to the photo grid and may disable the
        // post button.
        ivDeleteVideo.click {
            deletePhotoDialog(false) {
                videoPath = null
                videoOrImageShow()
                updateTextLength()
                setRightState()
            }
        }
        ivPlayVideo.click {
            goPlayVideo(null, null, videoPath)
        }
        // Opens the cover picker for the current video; a chosen cover comes back through
        // onUpdateCoverEvent.
        tvCover.click {
            videoPath?.let { path ->
                go("/videoCover/select", null, null) { postcard ->
                    postcard.withString("videoPath", path)
                }
            }
        }
        // The dialog gets the current text length and the limit so it can check room for a tag.
        // isAllDialogSelect stays true while the dialog edits the text, which stops
        // afterTextChanged from rebuilding the selection; dismissing resets it.
        addTags.click {
            val dialog = AllTagsDialog(
                this, etContent.text.length, contentMaxLength, hashTagList, chooseHashTagList
            ) { tag, isRemove ->
                isAllDialogSelect = true
                updateTagContent(tag, isRemove)
            }
            dialog.setOnDismissListener {
                isAllDialogSelect = false
            }
            dialog.show()
        }

        // The tag row is only built when the hashtag resource flag is on.
        if (boolean(CommonR.bool.moment_need_post_hash_tag)) {
            initTag()
        }
        videoOrImageShow()

        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Runs on every edit, including text added or removed by updateTagContent.
            override fun afterTextChanged(s: Editable) {
                updateTextLength()
                setRightState()
                if (!isAllDialogSelect) {
                    //如果通过输入改变了内容，则需要校验一下标签是否还包含
                    checkMatchTag()
                }
            }
        })

        // Replaces any XML filters: text is capped at contentMaxLength and passed through
        // EmojiInputFilter.
        etContent.filters = arrayOf(LengthInputFilter(contentMaxLength), EmojiInputFilter())
        // Once the text has more lines than maxLines, the parent is asked not to intercept touches
        // so the field scrolls itself; the request is dropped on ACTION_UP. Returning false lets
        // the EditText still handle the touch.
        etContent.setOnTouchListener { view, event ->
            if (view.id == R.id.et_content && editTextCanVerticalScroll(etContent)) {
                view.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            false
        }

        // Three columns with 5dp gaps both ways.
        photoRecycler.layoutManager = GridLayoutManager(this, 3)
        photoRecycler.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        photoRecycler.adapter = photoAdapter

        setRightState()
        // Starts at "0/2000"; with a minimum of 0 the count is never drawn in red.
        tvTextLength.text = getCountText(0, contentMaxLength, 0)

        // Appending the preselected tag's text fires afterTextChanged, which updates the counter
        // and post button.
        hasAddTag?.run {
            updateTagContent(this, false)
        }
    }

    internal var previewDialog: AddPicturePreviewDialog? = null
    /**
     * Shows only real photos. The crop item maps the preview index back to a list index (+1 when
     * the placeholder is first) and stores it in currentPhotoIndex, which onPhotoCropEvent later
     * uses.
     */
    private fun showPreviewDialog(position: Int) {
        previewDialog = AddPicturePreviewDialog(
            this, selectedAssetList.filter { it.path != photoPlaceHolder }.map {
                it.path
            }, position
        ) { index ->
            MoreDialog.Builder(this).apply {
                addItem(
                    MoreDialog.Item(CommonR.drawable.icon_crop_photo, "CROP PHOTO") to {
                        currentPhotoIndex = if (selectedAssetList.firstOrNull()?.path == photoPlaceHolder) index + 1 else index
                        jumpEditPhoto(selectedAssetList[currentPhotoIndex].path)
                    })
                cancelButton()
            }.build().show()
            false
        }
        previewDialog?.show()
    }

    /**
     * Asks for photo permission before opening the cropper; onPhotoCropEvent writes a
     * ClipPhotoEvent's image path into the entry at currentPhotoIndex.
     */
    internal fun jumpEditPhoto(path: String) {
        PermissionHelper.requestByPhoto(this) {
            path.goClipPhoto("添加图片")
        }
    }

    private lateinit var tagAdapter: MomentAllTagSourceAdapter

    /**
     * Only when the cached hashtag source is marked local does it fetch profile options under a
     * loading indicator. It stores the new config, rebuilds the tag list and refreshes the tag row
     * if initTag has built it.
     */
    private fun enforceUpdateTags() {
        val source = TypeConfig.getInstance().getTypeHashTag()
        if (!source.isLocal) {
            return
        }
        ApiService.getApi().getProfileOption().compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber<ServerTypeConfig>(null, { response: ServerTypeConfig ->
                TypeConfig.getInstance().updateTypeConfig(response)
                fillTagsData(response.hashtags)
                if (::tagAdapter.isInitialized) tagAdapter.setNewInstance(hashTagList) //刷新全显示的数据
            }))
    }

    /**
     * Rebuilds chooseHashTagList from the text alone by scanning for every tag description in text
     * order. With tags "cat" and "dog" and text "my cat and dog", it adds cat (3..6) then dog
     * (11..14). A tag that appears twice is added twice as the same object, holding the offsets of
     * its last match. Empty text clears the selection.
     */
    private fun checkMatchTag() {
        var content = etContent.text.toString()
        if (content.isEmpty()) {
            chooseHashTagList.clear()
            return
        }
        content = HASH_TAG_SUFFIX + content
        // Without a non-empty tag list from fillTagsData tagsPattern is null, and nothing is
        // matched.
        val matcher: Matcher = tagsPattern?.matcher(content) ?: return
        chooseHashTagList.clear() //清空数据，创建新的
        while (matcher.find()) {
            val start = matcher.start() - HASH_TAG_SUFFIX.length
            val end = matcher.end() - HASH_TAG_SUFFIX.length
            // Matched text is mapped back to a tag by comparing descriptions; the first tag with
            // that description wins.
            val findFirst = hashTagList.firstOrNull {
                it.descr == content.substring(start, end)
            }
            if (findFirst != null) {
                findFirst.start = start
                findFirst.end = end
                chooseHashTagList.add(findFirst)
                if (::tagAdapter.isInitialized) tagAdapter.notifyDataSetChanged()
            }
        }
        if (chooseHashTagList.isEmpty()) {
            if (::tagAdapter.isInitialized) tagAdapter.notifyDataSetChanged()
        }
    }

    /**
     * In video mode with a path, it hides the grid and shows the video group and cover; in every
     * other case it shows the grid. In photo mode the label counts real photos only, e.g. three
     * photos plus the placeholder shows 3 of 9.
     */
    internal fun videoOrImageShow() {
        if (boolean(CommonR.bool.moment_need_video_tab)) {
            //展示视频
            if (!videoPath.isNullOrEmpty()) {
                photoRecycler.gone()
                gpVideo.visible()
                showVideoImage()
            } else {
                gpVideo.gone()
                photoRecycler.visible()
                updateRecyclerView()
            }
        } else {
            gpVideo.gone()
            photoRecycler.visible()
            updateRecyclerView()
        }
        if (!boolean(CommonR.bool.moment_need_video_tab)) {
            tvAddPhotos.text = string(
                CommonR.string.add_photo_0_max,
                selectedAssetList.filter { it.path != photoPlaceHolder }.size,
                uploadPhotoMaxCount
            )
            tvAddPhotoContent.text = string(CommonR.string.label_add_photo_content_singing)
        } else {
            tvAddPhotos.text = string(CommonR.string.label_add_photo_video)
            tvAddPhotoContent.text =
                string(CommonR.string.label_add_photo_video_content_singing, uploadPhotoMaxCount)
            tvAddPhotoContent.visible()
        }
    }

    /**
     * True once the text wraps past maxLines, which is when the field needs its own scrolling.
     */
    private fun editTextCanVerticalScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    private fun updateTextLength() {
        tvTextLength.text = getCountText(etContent.text.length, contentMaxLength, 0)
    }

    /**
     * Counts by id, so a tag listed twice by checkMatchTag counts 2.
     */
    private fun getCurrentTagSize(tagEntity: TagEntity): Int {
        return chooseHashTagList.filter { it.id == tagEntity.id }.size
    }

    /**
     * An empty tag list hides the row and returns before tagAdapter is created, which is why other
     * methods check isInitialized first.
     */
    @Suppress("INVISIBLE_SETTER")
    private fun initTag() {
        if (hashTagList.isEmpty()) {
            rvLabelSourceList.gone()
            return
        }
        rvLabelSourceList.visible()
        //显示全TAG

        rvLabelSourceList.addItemDecoration(object :
            RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                // Only the last tag gets a 32dp trailing gap.
                val pos = parent.getChildAdapterPosition(view)
                //最后一个TAG 给他加长一点的尾巴
                if (pos + 1 == hashTagList.size) {
                    outRect.right = 32.dp2Px()
                } else {
                    outRect.right = 0
                }
            }
        })
        // The adapter receives the shared selection list so it can draw each tag's selected state.
        tagAdapter = MomentAllTagSourceAdapter(chooseHashTagList).apply {
            data = hashTagList
            setOnItemClickListener { _, _, position ->
                val currentTag = hashTagList[position]
                val currentTagSize = getCurrentTagSize(currentTag)
                if (currentTagSize >= eachTagMaxTimes) {
                    // Removing the tag's text fires afterTextChanged, and checkMatchTag then drops
                    // it from chooseHashTagList.
                    updateTagContent(currentTag, true)
                    tagAdapter.notifyDataSetChanged()
                    return@setOnItemClickListener
                }
                if (chooseHashTagList.size >= totalTagMaxTimes) {
                    maxTagDialog.show()
                    return@setOnItemClickListener
                }
                // The +1 is the trailing space updateTagContent appends. E.g. 1995 chars plus the
                // 6-char "travel" gives 2002, over 2000, so the tap is ignored without notice.
                val currentContentSize = etContent.text.length + currentTag.descr.length + 1
                if (currentContentSize > contentMaxLength) {
                    return@setOnItemClickListener
                }
                // updateTagContent overwrites start and end with the real offsets of the appended
                // text.
                currentTag.run {
                    start = etContent.text.length
                    end = descr.length
                    chooseHashTagList.add(currentTag) //保存选中的Tag
                    updateTagContent(currentTag, false)
                }
                updateTextLength()
                setRightState()
                //刷新该项，使标签选中按钮正确显示
                tagAdapter.notifyItemChanged(position)
            }
        }

        // Two horizontal rows that scroll sideways; with the item animator removed, refreshed
        // items change without animation.
        val flexboxLayoutManager = StaggeredGridLayoutManager(2, RecyclerView.HORIZONTAL)
        rvLabelSourceList.itemAnimator = null
        rvLabelSourceList.layoutManager = flexboxLayoutManager
        rvLabelSourceList.adapter = tagAdapter
    }

    //向输入框追加或移除标签文字
    internal fun updateTagContent(tagEntity: TagEntity, isRemove: Boolean) {
        // Removes the last occurrence of the description together with one neighbouring character:
        // the one before it unless it starts at 0, otherwise the one after, capped at the text
        // end. E.g. "hi cat " removing "cat" deletes 2..6, leaving "hi ".
        if (isRemove) {
            if (etContent.text.isNotEmpty()) {
                val text = etContent.text
                val startIndex = text.lastIndexOf(tagEntity.descr)
                val endIndex = startIndex + tagEntity.descr.length
                val offset = if (startIndex != 0) 1 else 0
                etContent.text.replace(startIndex - offset, minOf(endIndex + (1 - offset), text.length), "")
            }
        } else {
            if (etContent.text.isNotEmpty() && etContent.text.last().toString() != "") {
                etContent.text.append("")
            }
            // E.g. "hi " plus "cat" records start 3 and end 6, then a space makes "hi cat ".
            etContent.text.append(tagEntity.descr)
            val start4 = etContent.text.lastIndexOf(tagEntity.descr)
            val end5 = start4 + tagEntity.descr.length
            tagEntity.start = start4 //保存对应标签字符在所有字符串中的下标范围
            tagEntity.end = end5
            etContent.text.append(" ")
        }
    }

    /**
     * Formats "num/maxNum", drawing num in the warning colour only when it is below minNum.
     */
    private fun getCountText(num: Int, maxNum: Int, minNum: Int): Spanned {
        val text: Spanned
        val redColor = color(CommonR.color.warn_red_color)
        text = if (num < minNum) Html.fromHtml("<font color=\"$redColor\">$num</font>/$maxNum")
        else SpannableString("$num/$maxNum")
        return text
    }

    private var rightText: TextView? = null

    /**
     * Back goes through showBackDialog. Tapping the title scrolls to the top. The post button
     * picks video upload or photo post by checking videoPath at click time.
     */
    private fun initToolBar() {
        toolbar.apply {
            left(CommonR.drawable.icon_back).click {
                showBackDialog()
            }
            if (videoPath.isNullOrEmpty()) {
                center(
                    string(CommonR.string.posted_a_moment_video), CommonR.color.text_theme,
                    maxLines = 2
                ).click {
                    scrollView.scrollTo(0, 0)
                }
            } else {
                center(string(CommonR.string.posted_a_video), CommonR.color.text_theme).click {
                    scrollView.scrollTo(0, 0)
                }
            }
            rightText = right(string(CommonR.string.post_upper)).also { right ->
                right.click {
                    if (videoPath.isNullOrEmpty()) {
                        postMoment()
                    } else {
                        uploadVideo()
                    }
                }
            }
        }
    }

    /**
     * Reads the analytics source and an optional TypeEntity from the launch intent, turning the
     * latter into a preselected tag already added to chooseHashTagList. It registers for bus
     * events, seeds tags from the cached config and may refresh them from the network.
     */
    override fun initBeforeSetContent() {
        openFrom = "${intent.getStringExtra("OPEN_FROM")}"
        (intent.getSerializableExtra("OPEN_FROM_ADD_HASHTAG") as? TypeEntity)?.run {
            hasAddTag = TagEntity().apply {
                id = "${this@run.key}"
                descr = this@run.value
            }.apply {
                chooseHashTagList.add(this)
            }
        }
        Flog.e("AddMomentActivity", "videoPath=$videoPath")
        EventBusHelper.register(this)
        fillTagsData(TypeConfig.getInstance().getTypeHashTag().data)
        enforceUpdateTags()
    }

    private var tagsPattern: Pattern? = null
    private var isAllDialogSelect = false

    /**
     * Empty input keeps the previous tag list and pattern unchanged.
     */
    private fun fillTagsData(data: List<TypeEntity>) {
        if (data.isNotEmpty()) {
            hashTagList = data.map { tag ->
                TagEntity().apply {
                    id = "${tag.key}"
                    descr = tag.value
                }
            }.toMutableList()
            allTagsDescStrMatch = hashTagList.joinToString("|") { Pattern.quote(it.descr) }
            tagsPattern = Pattern.compile(allTagsDescStrMatch)
        }
    }

    /**
     * A reused instance only updates openFrom and redraws the cover if a video is already set.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        openFrom = "${intent?.getStringExtra("OPEN_FROM")}"
        Flog.e("AddMomentActivity", "videoPath=$videoPath")
        if (videoPath.isNullOrEmpty()) return
        showVideoImage()
    }


    /**
     * Enables posting when the adapter holds more than one item, the text is non-blank, any tag is
     * selected, or a video is set. E.g. only the placeholder with empty text leaves the button
     * disabled.
     */
    internal fun setRightState() {
        if (photoAdapter.data.isNotEmpty() && photoAdapter.data.size != 1 || (etContent.text.trimStart()
                .isNotEmpty() || chooseHashTagList.isNotEmpty()) || !videoPath.isNullOrEmpty()
        ) {
            rightText?.setTextColor(color(CommonR.color.text_theme))
            rightText?.isEnabled = true
        } else {
            rightText?.setTextColor(color(CommonR.color.text_sub_theme))
            rightText?.isEnabled = false
        }
    }

    //展示视频封面
    private fun showVideoImage() {
        // Opening the file runs on the IO dispatcher. A file that cannot be read is shown as a toast
        // and dropped, as the delete button drops a video.
        CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, _ -> }).launch(Dispatchers.Main) {
            // The retriever is created on the main thread; only setDataSource is moved to IO, and
            // the metadata reads run back on the main thread.
            val retriever = MediaMetadataRetriever()
            try {
                withContext(Dispatchers.IO) {
                    retriever.setDataSource(videoPath)
                }

                val metaRotation =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                // Metadata values arrive as strings; a missing value becomes 0.
                videoWidth = metaRotation?.toInt() ?: 0

                val metaRotation2 =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                videoHeight = metaRotation2?.toInt() ?: 0

                // A frame from the video becomes the cover that is shown here and later uploaded
                // by uploadCover.
                val metaRotation3 = retriever.frameAtTime
                videoCoverBitmap = metaRotation3

                val metaRotation4 =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // Milliseconds to whole seconds by integer division, e.g. 15800 ms becomes 15.
                videoDuration = (metaRotation4?.toInt() ?: 0) / 1000
            } catch (e: Exception) {
                ToastUtils.textToast(e.message)
                videoPath = null
                videoOrImageShow()
                setRightState()
                return@launch
            } finally {
                // Runs on both the success path and the early return from the catch block.
                retriever.release()
            }
            //以下是视频封面
            ivVideo.visible()
            ivDeleteVideo.visible()
            ivPlayVideo.visible()
            ivDeleteVideo.visible()
            Glide.with(this@AddMomentActivity).load(videoCoverBitmap).transform(photoOption)
                .into(ivVideo)
        }
    }

    /**
     * A new transformation on each access: centre crop, then 4dp rounded corners on every side.
     */
    private val photoOption: MultiTransformation<Bitmap>
        get() {
            val mOptions = 4.dp2Px()
            val multi: MutableList<Transformation<Bitmap>> = ArrayList()
            multi.add(CenterCrop())
            multi.add(CustomRoundedCorners(mOptions, mOptions, mOptions, mOptions))
            return MultiTransformation(multi)
        }

    private var videoCoverBitmap: Bitmap? = null
    /**
     * Recycles whichever cover bitmap is current before the activity is torn down.
     */
    override fun onDestroy() {
        videoCoverBitmap?.recycle()
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * Removes missing files from paths in place and returns true if any were removed. E.g.
     * [placeholder, a, b] with b gone leaves [placeholder, a] and returns true. A list holding
     * only the placeholder returns false without checking files.
     */
    private fun isPathsNotFound(paths: MutableList<String>): Boolean {
        if (paths.contains(photoPlaceHolder) && paths.size == 1) {
            return false
        }
        val pathList = ArrayList<String>()
        for (path in paths) {
            if (path == photoPlaceHolder) {
                continue
            }
            if (!FileUtils.isFileExists(path)) {
                pathList.add(path)
            }
        }
        paths.removeAll(pathList)
        return pathList.isNotEmpty()
    }

    internal var currentPhotoIndex = 0
    internal lateinit var photoAdapter: MomentItemPicturePagerAdapter

    internal fun updateRecyclerView() {
        photoAdapter.notifyDataSetChanged()
    }

    /**
     * Missing photos are reported but the post still goes out with the remaining paths. The
     * service is started and the screen finishes without waiting for the result.
     */
    private fun postMoment() {
        //照片路径
        val photos = selectedAssetList.map { it.path }.toMutableList()
        if (isPathsNotFound(photos)) {
            ToastUtils.textToast(string(CommonR.string.image_path_not_found))
        }
        val pathList = ArrayList<String>()
        // Dropping the placeholder leaves only real photo paths, or an empty list when only the
        // placeholder was present.
        if (photos.contains(photoPlaceHolder)) { //如果选中的照片数据仅包含一个占位图数据，则仍然将photoPlaceHolder清空
            if (photos.remove(photoPlaceHolder)) {
                pathList.clear()
                pathList.addAll(photos)
            }
        } else {
            pathList.addAll(photos)
        }
        // Trims the ends and collapses any run of two or more whitespace characters to one space;
        // e.g. "a  \n b" becomes "a b".
        val content = etContent.text.trim().toString().replace(Regex("""\s{2,}"""), " ")
        val cacheMoment = CacheMoment(
            System.currentTimeMillis(), content,
            pathList, chooseHashTagList
        )
        val intent = Intent(this, PostMomentService::class.java)
        intent.putExtra("moment_cache", cacheMoment)
        startService(intent)

        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateCoverEvent(event: ChangeCoverEvent) {
        videoCoverBitmap = event.bitmap
        Glide.with(this).load(videoCoverBitmap)
            .transform(photoOption).into(ivVideo)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        val entity = photoAdapter.data[currentPhotoIndex]
        entity.path = event.imageClipData.imagePath ?: return
        photoAdapter.notifyDataSetChanged()
        currentPhotoIndex = 0
    }

    /**
     * Request code 10001 is matched in onActivityResult.
     */
    internal fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            go("/common/gallery", this, 10001) { postcard ->
                postcard.withInt("max_count", uploadPhotoMaxCount)
            }
        }
    }

    /**
     * delete only runs from the confirm (right) button; cancelling does nothing.
     */
    internal fun deletePhotoDialog(isPhoto: Boolean, delete: () -> Unit) {
        val title = string(if (isPhoto) CommonR.string.post_delete_photo_tips else CommonR.string.post_delete_video_tips)
        val ok = string(CommonR.string.label_ok)
        val cancel = string(CommonR.string.label_cancel)
        CustomAlertDialog(
            this, null,
            title,
            cancel,
            ok,
            rightAction = {
                delete()
            }).show()
    }

    /**
     * Sends the duration, "video", file name, the extension after the last dot, dimensions, size
     * in bytes and the File object's hashCode. Success continues with uploadVideoToAws; failure
     * logs a failed upload, hides the loading indicator and toasts the message.
     */
    private fun getAwsSign() {
        val file = File(videoPath!!)
        ApiService.getApi().getAwsSign(
            videoDuration, "video",
            file.name, videoPath!!.substringAfterLast('.', ""), videoWidth, videoHeight,
            file.length(),
            file.hashCode().toString()
        )
            .compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber<AwsStorageEntity>(
                    this@AddMomentActivity, { response: AwsStorageEntity ->
                        uploadVideoToAws(response.s3url, response.attachId, response.url)
                    }, { e: ApiException ->
                        logVideoUpload(false)
                        dismissLoading()
                        ToastUtils.textToast(e.message)
                    })
            )
    }

    /**
     * Sends the raw file bytes with a PUT to the signed URL. OkHttp callbacks run off the main
     * thread, so every UI step goes through runOnUiThread. A successful response continues with
     * uploadCover using the attachment id.
     */
    private fun uploadVideoToAws(s3Url: String, attachId: Int, url: String) {
        val file = File(videoPath)
        val mBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
        val fileBody = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        mBuilder.addFormDataPart("file", file.name, fileBody)
        val mRequest: Request = Request.Builder()
            .url(s3Url)
            .put(fileBody)
            .build()
        OkHttpClient().newCall(mRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Flog.e("Fail:" + e.message)
                runOnUiThread { dismissLoading() }
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                if (response.isSuccessful) {
                    runOnUiThread { uploadCover(attachId.toString()) }
                } else {
                    runOnUiThread {
                        logVideoUpload(false)
                        dismissLoading()
                        ToastUtils.textToast(string(CommonR.string.net_error))
                    }
                }
            }
        })
    }

    /**
     * Converts the cover bitmap to bytes and uploads it as the form part "file" named "cover". The
     * first returned PhotoEntity supplies the cover attachment id for addProfileVideo.
     */
    private fun uploadCover(videoAttachId: String) {
        val attachBody = ConvertUtils.bitmap2Bytes(videoCoverBitmap)
            .toRequestBody("multipart/form-data".toMediaTypeOrNull())
        val filePart = MultipartBody.Part.createFormData("file", "cover", attachBody)
        ApiService.getApi().uploadFile(listOf(filePart)).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber<List<PhotoEntity>>(
                this@AddMomentActivity, { response: List<PhotoEntity> ->
                    addProfileVideo(videoAttachId, response.first())
                }, { e: ApiException ->
                    logVideoUpload(false)
                    dismissLoading()
                    ToastUtils.textToast(e.message)
                })
        )
    }

    /**
     * The loading indicator shown here is dismissed by whichever step of the chain fails, or by
     * uploadVideoSuccess.
     */
    private fun uploadVideo() {
        showLoading()

        getAwsSign()
    }

    /**
     * The description is trimmed but whitespace runs are kept. Selected tag ids are joined with ",
     * ", e.g. ids 3 and 7 give "3, 7"; with no tags the value stays null.
     */
    private fun addProfileVideo(videoAttachId: String, coverEntity: PhotoEntity) {
        val description = etContent.text.trim().toString()
        var hashTagsJson: String? = null
        if (chooseHashTagList.isNotEmpty()) {
            hashTagsJson = chooseHashTagList.joinToString(", ") { it.id }
            chooseHashTagList.joinToString(" ") { it.descr }
        }
        ApiService.getApi().addProfileVideo(
            videoAttachId,
            coverEntity.attachId,
            description,
            hashtagsJson = hashTagsJson
        ).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber<ProfileVideoEntity>(
                this@AddMomentActivity, {
                    uploadVideoSuccess(it)
                }, { e: ApiException ->
                    logVideoUpload(false)
                    dismissLoading()
                    ToastUtils.textToast(e.message)
                })
        )
    }

    /**
     * Adds the new video to the cached user, posts UpdateProfileVideoEvent for other screens, then
     * closes this one.
     */
    private fun uploadVideoSuccess(videoEntity: ProfileVideoEntity) {
        logVideoUpload()
        UserManager.getInstance().getUser()?.profileVideo?.add(videoEntity)
        EventBusHelper.post(UpdateProfileVideoEvent())
        ToastUtils.textToast(string(CommonR.string.video_success), level = ToastUtils.TOAST_LEVEL_SUCCESS)
        dismissLoading()
        finish()
    }

    /**
     * Defaults to success; every failure branch in the video chain passes false.
     */
    private fun logVideoUpload(success: Boolean = true) {
        AnalysisHelper.logEvent(
            "Edit_Profile_Post_Video_Page_Post", hashMapOf(
                "Result" to if (success) "Successful" else "Failed",
                "Key_Page_Open_From" to openFrom
            )
        )
    }

    /**
     * Created on first use and reused for every later limit hit.
     */
    private val maxTagDialog by lazy {
        MaxTagReminderDialog(
            this,
            string(CommonR.string.max_tag_reached),
            string(CommonR.string.max_tag_reached_detail)
        )
    }
    private val repeatDialog by lazy {
        MaxTagReminderDialog(
            this,
            string(CommonR.string.same_tag_reached),
            string(CommonR.string.same_tag_reached_detail)
        )
    }

    /**
     * Closes at once when nothing was entered: blank text, at most the placeholder in the grid, no
     * video and no tags. Otherwise it asks before discarding.
     */
    private fun showBackDialog() {
        val text = etContent.text.trim().toString().length
        if (text <= 0 && (photoAdapter.data.size <= 1 && videoPath.isNullOrEmpty()) && chooseHashTagList.size <= 0) {
            finish()
            return
        }
        CustomAlertDialog(this,
            null, string(CommonR.string.companion_request_cancel_content), "CANCEL", "DISCARD",
            leftAction = { },
            rightAction = { finish() }).show()
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    /**
     * A gallery result replaces the whole selection. For photos (type 1) the placeholder goes back
     * in front when there is room, e.g. 4 picked gives 5 items and 9 picked gives no add tile. For
     * a video (type 2), the first asset's path becomes videoPath.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val list =
                data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (!list.isNullOrEmpty()) {
                selectedAssetList.clear()
                selectedAssetList.addAll(list)
                if (list.first().type == 1) {
                    if (selectedAssetList.size < uploadPhotoMaxCount) {
                        selectedAssetList.add(0, AssetEntity(photoPlaceHolder))
                    }
                    updateRecyclerView()
                    videoOrImageShow()
                    setRightState()
                } else if (list.first().type == 2) {
                    videoPath = list.first().path
                    videoOrImageShow()
                    setRightState()
                }
            }
        }
    }

    /**
     * Every touch passes through the keyboard helper, with etContent as the view to leave alone,
     * before normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Item type 0 is the placeholder shown as the add tile; type 1 is a photo with its own delete
     * button.
     */
    inner class MomentItemPicturePagerAdapter :
        BaseDelegateMultiAdapter<AssetEntity, BaseViewHolder>() {

        init {
            // 占位图为添加按钮，其余为照片
            setMultiTypeDelegate(object : BaseMultiTypeDelegate<AssetEntity>() {
                override fun getItemType(data: List<AssetEntity>, position: Int): Int {
                    return if (data[position].path == photoPlaceHolder) 0 else 1
                }
            })
            getMultiTypeDelegate()?.addItemType(0, R.layout.item_moment_album_add)
                ?.addItemType(1, R.layout.item_add_moment_photo)
        }

        /**
         * Deleting a photo puts the placeholder back at the front if it was missing, e.g. deleting
         * one of nine photos leaves eight photos plus the add tile.
         */
        override fun convert(holder: BaseViewHolder, item: AssetEntity) {
            if (item.path == photoPlaceHolder) {
                holder.itemView.click {
                    jumpAddPhoto()
                }
            } else {
                holder.getView<ImageView>(R.id.iv_pic).load(item.path, "option_normal")
                holder.getView<ImageView>(R.id.ivDeleteVideo).click {
                    deletePhotoDialog(true) {
                        selectedAssetList.remove(item)
                        if (selectedAssetList.none { it.path == photoPlaceHolder }) {
                            selectedAssetList.add(0, AssetEntity(photoPlaceHolder))
                        }
                        updateRecyclerView()
                        videoOrImageShow()
                        setRightState()
                    }
                }
            }
        }

        /**
         * Never reports more than nine items, whatever the list holds.
         */
        override fun getDefItemCount(): Int {
            if (selectedAssetList.size > uploadPhotoMaxCount) {
                return uploadPhotoMaxCount
            }
            return super.getDefItemCount()
        }
    }
}
