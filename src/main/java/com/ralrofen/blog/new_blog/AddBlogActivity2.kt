/*
 * Lets the user write a new blog or edit an existing one, then hands the result to PostBlogService
 * and closes. Edit mode is chosen when a BlogEntity arrives in the intent. It pre-fills title,
 * content, video link, first picture and hashtags, and later checks compare the inputs against
 * that entity. Tags come from a cached or fetched catalog and live both as chips in the content
 * field and in chooseHashTagList, which the code keeps in step by hand. setRightState runs after
 * input changes to enable or grey out the post button, and showBackDialog decides whether leaving
 * needs a discard confirmation.
 */
package com.ralrofen.blog.new_blog

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.blankj.utilcode.util.FileUtils
import com.google.gson.reflect.TypeToken
import com.ralrofen.blog.R
import com.ralrofen.blog.YouTubeHelper
import com.ralrofen.blog.entity.CacheBlog
import com.ralrofen.blog.event.ChooseBlogTagEvent
import com.ralrofen.blog.service.PostBlogService
import com.ralrofen.blog.ui.add.BlogLabelActivity
import com.ralrofen.blog.ui.add.BlogTagAdapter
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.dialog.AllTagsDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MaxTagReminderDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.view.nachos.NachoTextView
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.common.widget.preview.AddPicturePreviewDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.isSpace
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Screen reached through the router path below; the same class serves both add mode and edit mode,
 * told apart only by whether currentBlog is null.
 */
@Route(path = "/blog/addBlog2")
class AddBlogActivity2 : BaseActivity() {

    private val tvNote by bind<TextView>(R.id.tv_note)
    private val etNachoContent by bind<NachoTextView>(R.id.et_nacho_content)
    private val etTitle by bind<EditText>(R.id.et_title)
    private val etVideoUrl by bind<EditText>(R.id.et_video_url)

    private val photoRecycler by bind<RecyclerView>(R.id.photos_recycle)
    private lateinit var photoAdapter: BlogItemPicturePagerAdapter
    /**
     * Ordered picture paths or URLs. The same list object is given to the grid adapter and the
     * preview dialog, is changed in place, and notifyPhotoData is called after each change.
     */
    private var photos: MutableList<String> = mutableListOf()

    private val rvLabelList by bind<RecyclerView>(R.id.rvLabelList)
    private lateinit var blogTagAdapter: BlogTagAdapter
    private val groupHashTag by bind<Group>(R.id.group_hash_tag)
    private val ivAddTags by bind<ImageView>(R.id.iv_add_tags)
    private val tvServiceAgreement by bind<TextView>(R.id.tv_service_agreement)
    private val svRoot by bind<ScrollView>(R.id.sv_root)

    /**
     * Post button created in initToolBar; setRightState uses it null-safely, so calls made before
     * the toolbar exists do nothing.
     */
    private var rightText: TextView? = null


    /**
     * Null in add mode; set from the intent in initBeforeSetContent for edit mode.
     */
    private var currentBlog: BlogEntity? = null

    /**
     * Tags the user has picked, in pick order. Their ids become the post's hashtag string, and the
     * list is shared with BlogTagAdapter and AllTagsDialog.
     */
    private val chooseHashTagList = ArrayList<TagEntity>()
    /**
     * Full tag catalog from the cache or the server; stays empty until dealDataSource gets a
     * non-empty list.
     */
    private val blogAllTagList = mutableListOf<TagEntity>()
    /**
     * Tag id passed in the intent to preselect; empty means no default tag.
     */
    private var hashTagId = ""
    private var tempAttachId = ""      // attachId of the first picture of the blog being edited
    private var currentAttachId = ""   // attachId sent with the post; cleared when that picture is removed
    private val emptyTopTitle = String(CharArray(30) { ' ' })
    /**
     * Each tag may be chosen at most once, so tapping an already chosen tag removes it instead.
     */
    private val eachTagMaxTimes = 1
    /**
     * At most two tags in total; a third distinct pick shows the reminder dialog.
     */
    private val totalTagMaxTimes = 2
    /**
     * Content length cap, shared by the content field config and the tag length checks.
     */
    private val contentMaxLength = 5000

    override fun getLayoutId(): Int {
        return R.layout.activity_add_blog_2
    }

    /**
     * Order matters: the toolbar must exist before setRightState, and setRightState runs last so
     * the button reflects any text filled in for edit mode.
     */
    override fun initView() {
        initToolBar()
        initAgreement()
        initBlogTag()
        initBlogPicture()
        initEditText()
        setupChipTextView()
        setRightState()
    }

    private fun initToolBar() {
        val toolbar = getToolbar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }
        // Tapping the title scrolls the form back to the top.
        toolbar.center(string(com.ralrofen.common.R.string.posted_a_blog), maxLines = 2).click {
            svRoot.scrollTo(0, 0)
        }

        rightText = toolbar.right(text = string(com.ralrofen.common.R.string.post_upper))
        rightText?.click {
            postBlog()
        }
    }

    private fun initAgreement() {
        val serviceColor = color(com.ralrofen.common.R.color.text_theme)
        tvServiceAgreement.buildSpannableString {
            val labelService = string(com.ralrofen.common.R.string.label_service_agreement)
            val descService = string(com.ralrofen.common.R.string.add_moment_service_agreement_video_2)
            // Finds the agreement label inside the description so only that span is coloured and
            // clickable, opening the agreement page in the browser.
            val start = descService.indexOf(labelService)
            addTextByIndex(descService, start, start + labelService.length, false) {
                config(serviceColor, true, false) {
                    jumpPhoneBrowser(
                        this@AddBlogActivity2,
                        "https://www.service.example/" + string(com.ralrofen.common.R.string.serviceAgreement_url),
                        string(com.ralrofen.common.R.string.label_service_agreement)
                    )
                }
            }
        }
        tvNote.text = string(com.ralrofen.common.R.string.add_moment_service_agreement_video_1)
    }

    private fun initBlogTag() {
        // A resource flag decides whether the tag row is shown; the catalog and its adapter are
        // only set up when it is on.
        if (boolean(com.ralrofen.common.R.bool.app_post_blog_need_tag)) {
            groupHashTag.visible()
            initBlogLabels()
        } else {
            groupHashTag.gone()
        }

        ivAddTags.click {
            val length = etNachoContent.text.length
            // The dialog gets the current content length and the cap so it can refuse tags that
            // would not fit; its callback adds or removes the matching chip and refreshes the tag
            // list.
            AllTagsDialog(this, length, contentMaxLength, blogAllTagList, chooseHashTagList) { tag, isCancel ->
                if (isCancel) {
                    etNachoContent.removeChip(tag.descr)
                } else {
                    etNachoContent.addChip(tag.descr)
                }
                notifyTagData()
            }.show()
        }
    }

    private fun initEditText() {
        // Content is capped at contentMaxLength and title at 60 characters; each text change
        // refreshes the post button.
        etNachoContent.wrapperContent(this,
            { minCount = 0; maxCount = contentMaxLength; alwaysShow = true; filterEmoji = false; padding = Rect(0, 8.dp.toInt(), 0, 0) }
        ) {
            setRightState()
            true
        }

        etTitle.wrapperContent(this,
            { minCount = 0; maxCount = 60; alwaysShow = true; padding = Rect(0, 8.dp.toInt(), 0, 0) }
        ) {
            setRightState()
            true
        }

        // If currentBlog != null, it means it is now for blog editing function.
        // If currentBlog == null, it means it is now for blog adding function.
        // Initialize the UI with the blog being edited.
        currentBlog?.let {
            // A pending title or content, when non-empty, wins over the published one, so editing
            // starts from the latest submitted text.
            val originTitle = it.titlePending.ifEmpty { it.title }
            val originContent = it.contentPending.ifEmpty { it.content }
            val originVideo = it.youtubeUrl

            etNachoContent.setText(originContent)
            // Each existing hashtag is turned into a chip inside the content text.
            it.hashtag.forEach { hash ->
                etNachoContent.chipify(hash.descr.trim())
            }
            etVideoUrl.setText(originVideo)
            etTitle.setText(originTitle)

            etTitle.setSelection(etTitle.text.toString().length)
            etNachoContent.setSelection(etNachoContent.text.toString().length)
            etVideoUrl.setSelection(etVideoUrl.text.toString().length)
            // Only edit mode watches the video field, since in add mode the button depends on
            // title and content alone.
            etVideoUrl.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable) {
                    setRightState()
                }
            })
        }

        // Both multi-line fields get a touch listener so they can scroll inside the outer
        // ScrollView.
        etNachoContent.setOnTouchListener(SolveEditTextScrollClash(etNachoContent))
        etTitle.setOnTouchListener(SolveEditTextScrollClash(etTitle))
    }

    private fun setupChipTextView() {
        etNachoContent.setNachoValidator(null)
        etNachoContent.enableEditChipOnTouch(true, true)
        etNachoContent.disableEditChipOnTouch()
        // Removing a chip drops every chosen tag with the same text, then refreshes the tag list
        // so its selection marks match.
        etNachoContent.setOnChipRemoveListener { chip ->
            chooseHashTagList.removeAll {
                it.descr == chip.text
            }
            notifyTagData()
        }
    }

    private fun initBlogPicture() {
        photos.clear()
        photoAdapter = BlogItemPicturePagerAdapter(this, photos, { picPath ->
            if (photos.remove(picPath)) {
                if (tempAttachId.isNotEmpty()) {
                    currentBlog?.picsInfo?.let {
                        if (it.isEmpty()) return@let
                        val tempPicPath = it.getOrNull(0)?.url ?: ""
                        if (picPath == tempPicPath) {
                            currentAttachId = ""
                        }
                    }
                }
            }
            notifyPhotoData()
            setRightState()
        }, { index, _ ->
            AddPicturePreviewDialog(this, photos, index).show()
        })

        photoRecycler.run {
            // Three-column grid with 5 dp spacing both ways.
            layoutManager = GridLayoutManager(this@AddBlogActivity2, 3)
            addGridItemDecoration(dp2Px(5), dp2Px(5))
            adapter = photoAdapter
        }

        // Edit mode shows only the blog's first picture and remembers its attach id as both
        // original and current.
        currentBlog?.let {
            if (it.picsInfo.isNotEmpty()) {
                photos.clear()
                photos.add(it.picsInfo[0].url)
                tempAttachId = it.picsInfo[0].attachId
                currentAttachId = tempAttachId
                notifyPhotoData()
            }
        }
    }

    override fun initBeforeSetContent() {
        // initView reads currentBlog, so edit mode only takes effect if this runs first.
        // Registration here is paired with the unregister in onDestroy.
        intent.getSerializableExtra("BLOG_EDIT_ENTITY")?.let {
            currentBlog = it as BlogEntity
        }
        EventBusHelper.register(this)
    }

    private fun initBlogLabels() {
        hashTagId = intent.getStringExtra("blog/hashTagBlog/id").orEmpty()

        blogTagAdapter = BlogTagAdapter(chooseHashTagList).apply {
            setList(blogAllTagList)
            // Both the add-tag cell and each label cell report clicks through the child-click
            // listener below.
            addChildClickViewIds(R.id.tvAddTag, R.id.tvLabel)
            setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    R.id.tvAddTag -> {
                        startActivity(Intent(this@AddBlogActivity2, BlogLabelActivity::class.java))
                    }
                    R.id.tvLabel -> {
                        val item = blogAllTagList[position]
                        // Example: with one chosen tag whose id matches, the count is 1, which is
                        // at least eachTagMaxTimes, so the tap removes its chip and entry instead
                        // of adding it.
                        val tempTagList = chooseHashTagList.filter { it.id == item.id }
                        if (tempTagList.size >= eachTagMaxTimes) {
                            etNachoContent.removeChip(item.descr)
                            chooseHashTagList.remove(item)
                            notifyTagData()
                            return@setOnItemChildClickListener
                        }
                        // Reached only for a tag not yet chosen; with two tags already chosen the
                        // reminder shows and nothing is added.
                        if (chooseHashTagList.size >= totalTagMaxTimes) {
                            val reminderDialog = MaxTagReminderDialog(this@AddBlogActivity2,
                                string(com.ralrofen.common.R.string.max_reached), string(com.ralrofen.common.R.string.max_tag_reached_detail))
                            reminderDialog.show()
                            return@setOnItemChildClickListener
                        }

                        // The chip needs the tag text plus one character. Example: 4990 characters
                        // plus a 6-letter tag gives 4997, which is allowed, while a 10-letter tag
                        // gives 5001 and the tap is ignored.
                        if (etNachoContent.text.length + (blogAllTagList[position].descr.length + 1) > contentMaxLength) {
                            return@setOnItemChildClickListener
                        }

                        // start records the content length at the moment of picking, while end
                        // holds the tag text length.
                        item.start = etNachoContent.text.length
                        item.end = item.descr.length
                        chooseHashTagList.add(item)

                        etNachoContent.addChip(item.descr)
                        blogTagAdapter.notifyItemChanged(position)

                        setRightState()
                    }
                }
            }
        }
        initTagData()
        rvLabelList.run {
            adapter = blogTagAdapter
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
            isNestedScrollingEnabled = false
            itemAnimator = null
        }
    }

    private fun initTagData() {
        // Cached catalog JSON; an empty string means nothing cached yet, so the catalog is fetched
        // and then cached for later visits.
        val dataSource = SharedPreferenceUtil.get("key_blog_tag_list", "")
        if (dataSource.isNotEmpty()) {
            val tempDataList: MutableList<TagEntity> =
                JsonUtil.fromJson(dataSource, object : TypeToken<ArrayList<TagEntity>>() {}.type) ?: mutableListOf()
            if (tempDataList.isNotEmpty()) dealDataSource(tempDataList)
        } else {
            showLoading()
            ApiService.api.getBlogTags()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<List<TagEntity>>(onSuccess = { tempList ->
                    SharedPreferenceUtil.put("key_blog_tag_list", JsonUtil.toJson(tempList))
                    dealDataSource(tempList)
                }, onComplete = {
                    dismissLoading()
                }))
        }

        // In edit mode the blog's own tags are added to the chosen list; this runs right after the
        // fetch is started, before its result arrives.
        currentBlog?.let {
            if (it.hashtag.isNotEmpty()) chooseHashTagList.addAll(it.hashtag)
        }
    }

    /**
     * Chooses and chips every catalog tag whose id equals the intent's tag id; this runs each time
     * a non-empty catalog arrives.
     */
    private fun bindDefaultTag() {
        if (hashTagId.isNotEmpty()) {
            blogAllTagList.forEach {
                if (it.id == hashTagId) {
                    chooseHashTagList.add(it)
                    etNachoContent.addChip(it.descr)
                    setRightState()
                }
            }
        }
    }

    private fun dealDataSource(tempList: List<TagEntity>) {
        // Empty results are ignored, so the current catalog stays as it is.
        if (tempList.isNotEmpty()) {
            blogAllTagList.clear()
            blogAllTagList.addAll(tempList)
            blogTagAdapter.setList(blogAllTagList)
            bindDefaultTag()
        }
    }

    private fun setRightState() {
        // If currentBlog == null, it means it is now for blog adding function.
        if (currentBlog == null) {
            if (etTitle.text.trim().isNotEmpty() && etNachoContent.text.trim().isNotEmpty()) {
                rightText?.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                rightText?.isEnabled = true
            } else {
                rightText?.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                rightText?.isEnabled = false
            }
            return
        }

        // If currentBlog != null, it means it is now for blog editing function.
        currentBlog?.let {
            val originTitle = it.titlePending.ifEmpty { it.title }
            val originContent = it.contentPending.ifEmpty { it.content }
            val originVideo = it.youtubeUrl

            // Edit mode greys the button out when nothing differs from the original. Example:
            // original picture "a.jpg" and photos ["a.jpg"] join to "a.jpg" and match; adding
            // "b.jpg" gives "a.jpg,b.jpg", so the button falls through to the non-blank check.
            if (originTitle == etTitle.text.toString().trim()
                && originContent == etNachoContent.text.toString().trim()
                && it.hashtag.size > 0
                && currentAttachId == tempAttachId
                && (it.picsInfo.firstOrNull()?.url ?: "") == photos.joinToString(",")
                && originVideo == etVideoUrl.text.toString()
            ) {
                rightText?.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                rightText?.isEnabled = false
            } else {
                if (etTitle.text.trim().isNotEmpty() && etNachoContent.text.trim().isNotEmpty()) {
                    rightText?.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                    rightText?.isEnabled = true
                } else {
                    rightText?.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                    rightText?.isEnabled = false
                }
            }
        }
    }

    /**
     * Removes in place every path with no file behind it and returns true when at least one was
     * removed.
     */
    private fun isPathsNotFound(paths: MutableList<String>): Boolean {
        val notExistPathList = mutableListOf<String>()
        paths.forEach {
            if (!FileUtils.isFileExists(it)) {
                notExistPathList.add(it)
            }
        }
        paths.removeAll(notExistPathList)
        return notExistPathList.isNotEmpty()
    }

    private fun notifyPhotoData() {
        photoAdapter.notifyDataSetChanged()
    }

    internal fun notifyTagData() {
        // The tag adapter exists only when the tag row is enabled, while chip removal and the tags
        // dialog call this in either case.
        if (::blogTagAdapter.isInitialized) {
            blogTagAdapter.notifyDataSetChanged()
        }
    }

    private fun postBlog() {
        if (etTitle.text.toString().isSpace() || etNachoContent.text.toString().isSpace()) {
            ToastUtils.textToast(com.ralrofen.common.R.string.blog_post_empty)
            return
        }

        val inputYoutubeUrl = etVideoUrl.text.toString()
        if (!inputYoutubeUrl.isSpace()) {
            if (YouTubeHelper.getVideoId(inputYoutubeUrl) == null || inputYoutubeUrl.split("http").size > 2) {
                ToastUtils.textToast(com.ralrofen.common.R.string.blog_youtube_url_error)
                return
            }
        }

        // The path check runs first, so missing files are always dropped from photos. The toast
        // appears only when no original attach id exists, and posting continues either way.
        if (isPathsNotFound(photos) && tempAttachId.isEmpty()) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.image_path_not_found))
        }

        val blogId = currentBlog?.blogId.orEmpty()
        val currentTimeMillis = System.currentTimeMillis()
        // rawText is trimmed and sent as the content.
        val inputContent = etNachoContent.rawText.trim()
        val inputTitle = etTitle.text.toString().trim()
        val inputYoutube = etVideoUrl.text.toString().trim()
        // Tag ids joined with the default ", " separator. Example: ids 3 and 7 become "3, 7".
        val inputHashTags = chooseHashTagList.joinToString(transform = { it.id })

        // blogId is empty in add mode. The built snapshot goes to the service, and the screen
        // finishes right away without waiting for the upload.
        val blog = CacheBlog(currentAttachId, blogId, currentTimeMillis, inputContent, inputTitle, inputYoutube, photos, inputHashTags)

        val service = Intent(this, PostBlogService::class.java)
        service.putExtra("blog_cache", blog)
        startService(service)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 10001 is handled.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            handleResult(data)
        }
    }

    private fun handleResult(data: Intent?) {
        val list = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets") ?: return
        if (list.isEmpty()) return

        for (asset in list) {
            // New picks are appended after the existing photos in picking order.
            photos.add(photos.size, asset.path)
        }
        notifyPhotoData()

        if (currentBlog != null) {
            setRightState()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChooseBlogTagEvent) {
        // Only ids found in the loaded catalog are taken; unknown ids are ignored, and the button
        // is refreshed only in edit mode.
        if (event.blogTagId.isNotEmpty()) {
            blogAllTagList.firstOrNull {
                it.id == event.blogTagId
            }?.let {
                chooseHashTagList.add(it)

                if (currentBlog != null) {
                    setRightState()
                }
            }
        }
    }

    private fun showBackDialog() {
        if (currentBlog == null) {
            // In add mode, leaving with any text, a chosen tag, or any photo asks for
            // confirmation. Otherwise the screen just closes.
            if (etTitle.text.trim().isNotEmpty() || etNachoContent.text.trim().isNotEmpty() || etVideoUrl.text.trim().isNotEmpty() || chooseHashTagList.isNotEmpty() || photos.isNotEmpty()) {
                backDialog()
            } else {
                finish()
            }
            return
        }

        currentBlog?.let {
            val originTitle = it.titlePending.ifEmpty { it.title }
            val originContent = it.contentPending.ifEmpty { it.content }
            val originVideo = it.youtubeUrl
            // Edit mode compares trimmed text first; any difference in title, content or video
            // link asks for confirmation.
            if (originTitle.trim() != etTitle.text.toString().trim()
                || originContent.trim() != etNachoContent.text.toString().trim()
                || originVideo.trim() != etVideoUrl.text.toString().trim()) {
                backDialog()
            } else {
                var notSame = false
                if (it.picsInfo.isEmpty()) {
                    if (photos.isNotEmpty()) {
                        backDialog()
                        return
                    }
                } else {
                    // With the same count, pictures are compared by position against their
                    // original URLs.
                    if (it.picsInfo.size != photos.size) {
                        notSame = true
                    } else {
                        it.picsInfo.forEachIndexed { index, blogPictureInfo ->
                            if (photos.isNotEmpty()) {
                                if (photos[index] != blogPictureInfo.url) {
                                    notSame = true
                                }
                            }
                        }
                    }
                    if (notSame) {
                        backDialog()
                        return
                    }
                }

                if (it.hashtag.size != chooseHashTagList.size) {
                    backDialog()
                    return
                }

                notSame = false
                // Tags are compared by position, so the same tags in a different order count as a
                // change. Example: [a, b] against [b, a].
                it.hashtag.forEachIndexed { index, blogTag ->
                    if (chooseHashTagList[index].id != blogTag.id) {
                        notSame = true
                    }
                }
                if (notSame) {
                    backDialog()
                    return
                } else {
                    finish()
                }
            }
        }
    }

    /**
     * Discard closes the screen; Cancel only dismisses the dialog.
     */
    private fun backDialog() {
        CustomAlertDialog(
            this,
            rightText = "DISCARD",
            rightAction = {
                finish()
            },
            leftText = "CANCEL",
            leftAction = {},
            title = "ARE YOU SURE YOU WANT TO DISCARD YOUR POST?"
        ).show()
    }

    /**
     * The system back key goes through the same unsaved-changes check as the toolbar back icon.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Runs before the normal dispatch so every touch first checks whether focus left the three
        // text fields.
        hideInputWhenTouchOtherView(ev, mutableListOf(etNachoContent, etTitle, etVideoUrl))
        return super.dispatchTouchEvent(ev)
    }
}
