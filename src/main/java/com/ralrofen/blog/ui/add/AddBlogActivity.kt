/*
 * Lets the user compose a new blog post, or edit one passed in the intent, with a title, content,
 * an optional video link, at most one picture and hashtags. Text watchers on the fields refresh
 * the counters and call setRightState, which enables or disables the post button. The content
 * watcher also rescans the text for known tag strings, so the chosen-tag list follows what is
 * actually in the content. The photos list is shared with the picture adapter and ends with a
 * placeholder entry that draws the add tile; gallery results are inserted before it. Posting packs
 * a CacheBlog, hands it to PostBlogService and closes the screen at once.
 */
package com.ralrofen.blog.ui.add

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.blankj.utilcode.util.FileUtils
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.reflect.TypeToken
import com.ralrofen.blog.R
import com.ralrofen.blog.YouTubeHelper
import com.ralrofen.blog.entity.CacheBlog
import com.ralrofen.blog.event.ChooseBlogTagEvent
import com.ralrofen.blog.service.PostBlogService
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.dialog.AllTagsDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MaxTagReminderDialog
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.common.widget.preview.AddPicturePreviewDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.isSpace
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil

import java.io.Serializable
import java.util.regex.Pattern

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registers with EventBus in initBeforeSetContent and unregisters in onDestroy, so onEvent only
 * receives tag events while the screen exists.
 */
class AddBlogActivity : BaseActivity() {
    private val tvServiceAgreement: TextView by bind(R.id.tvServiceAgreement)
    private val tvServiceAgreement2: TextView by bind(R.id.tvServiceAgreement2)
    private val etContent: EditText by bind(R.id.et_content)
    private val etTitle: EditText by bind(R.id.et_title)
    private val etVideoUrl: EditText by bind(R.id.et_video_url)
    private val tvTextLength: TextView by bind(R.id.tvTextLength)
    private val tvTitleLength: TextView by bind(R.id.tvTitleLength)
    private val llAddPhoto by bind<LinearLayout>(R.id.ll_add_photo)
    private val photoRecycler: RecyclerView by bind(R.id.photos_recycle)
    private val rvLabelList: RecyclerView by bind(R.id.rvLabelList)
    private val groupHashTag: Group by bind(R.id.group_hash_tag)
    private val ivAddTags: ImageView by bind(R.id.iv_add_tags)
    private lateinit var blogTagAdapter: BlogTagAdapter
    private lateinit var photoAdapter: BlogItemPicturePagerAdapter
    /**
     * Non-null means edit mode. It is filled from the "BLOG_EDIT_ENTITY" extra before the views
     * are set up, and every prefill and change check reads it.
     */
    var currentBlog: BlogEntity? = null

    /**
     * 当前发的内容的图片List
     */
    var photos = mutableListOf<String>()
    /**
     * Replaced on each gallery result and cleared when a photo is deleted; posting reads photos,
     * not this list.
     */
    var selectedAssetList = mutableListOf<AssetEntity>()


    /**
     * Catalog entries currently present in the content. checkMatchTag clears and rebuilds it on
     * content edits, and postBlog joins its ids into hashTagId.
     */
    private val chooseHashTagList = mutableListOf<TagEntity>()

    /*all labels*/
    private val blogAllTagList = mutableListOf<TagEntity>()
    /**
     * Attach id of the edited blog's first picture. currentAttachId starts equal to it and is
     * blanked when that picture is deleted, so inequality means the original picture was removed.
     */
    var tempAttachId = ""
    var currentAttachId = ""


    private var rightText: TextView? = null
    /**
     * Sentinel entry in photos; the adapter draws it as the add-photo tile, and it is filtered out
     * before previewing or posting.
     */
    val photoPlaceHolder = "photo_placeHolder"
    /**
     * A tag already chosen this many times is removed, not added again, when its chip is tapped.
     */
    private val eachTagMaxTimes = 1
    private val contentMaxLength = 2000
    private val svRoot: ScrollView by bind(R.id.sv_root)

    override fun getLayoutId() = R.layout.activity_add_blog
    /**
     * Thirty spaces give the toolbar a wide, blank centre that scrolls the page to the top when
     * tapped.
     */
    private val emptyTopTitle: String = " ".repeat(30)
    /**
     * Built only on first access.
     */
    private val repeatDialog: MaxTagReminderDialog by lazy {
        MaxTagReminderDialog(
            this, string(CommonR.string.same_tag_reached), string(CommonR.string.same_tag_reached_detail)
        )
    }

    /**
     * Finds the agreement label inside the second agreement sentence and makes just that range
     * grey and clickable, opening the agreement page through AgreementServiceJump.
     */
    private fun initAgreement() {
        val color = color(CommonR.color.color_888888)
        var i: Int
        val s: String = string(CommonR.string.label_service_agreement)
        tvServiceAgreement2.buildSpannableString {
            string(CommonR.string.add_moment_service_agreement_video_2).run {
                i = indexOf(s)
                addTextByIndex(this, i, i + s.length, false) {
                    setColor(color)
                    onClick(AgreementServiceJump(this@AddBlogActivity))
                }
            }
        }

        tvServiceAgreement.text = string(CommonR.string.add_moment_service_agreement_video_1)

    }


    override fun initView() {
        initToolBar()
        initAgreement()
        // When the flag is off, initBlogLabels is skipped and blogAllTagList stays empty, so the
        // content watcher never reaches checkMatchTag, which uses blogTagAdapter.
        if (boolean_(CommonR.bool.app_post_blog_need_tag)) {
            groupHashTag.visible()
            /*------------------ initRecycler --------------------*/
            initBlogLabels()
        } else {
            groupHashTag.gone()
        }

        initBlogPicture()

        llAddPhoto.click {
            jumpAddPhoto()
        }

        /*----------- init et blog ----------*/
        initEditText()
        // Sets the button state once after prefill, because the watchers only fire on later edits.
        setRightState()
        ivAddTags.click {
            // The dialog receives the current length and the limit so it can respect the
            // 2000-character cap. Its callback edits the content itself, so isAllDialogSelect is
            // raised to stop the watcher from rebuilding the chosen list mid-edit.
            val allTagDialog = AllTagsDialog(this, etContent.text.length, contentMaxLength, blogAllTagList, chooseHashTagList) { tag ,isRemove->
                isAllDialogSelect =true
                updateTagContent(tag,isRemove)
                blogTagAdapter.notifyDataSetChanged()
            }
            allTagDialog.setOnDismissListener {

                // Rescanning resumes with the next content change after the dialog closes.
                isAllDialogSelect =false
            }
           allTagDialog.show()
        }
    }

    /**
     * True only while AllTagsDialog is open and has changed a tag.
     */
    var isAllDialogSelect = false
    private fun initEditText() {
        etContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                updateTextLength()
                setRightState()
                // Rescans only when a catalog is loaded, which also guarantees that tagsPattern
                // and blogTagAdapter exist.
                if (!isAllDialogSelect && blogAllTagList.isNotEmpty()
                    ){
                    checkMatchTag()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        // Assigning the array replaces any filters set by the layout.
        etContent.filters = arrayOf(LengthInputFilter(contentMaxLength))

        etTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Leading whitespace is not counted, so "  ab" shows 2/60.
                tvTitleLength.text = getCountText(s.toString().trimStart().length, 60, 0)
                setRightState()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        etTitle.filters = arrayOf(
            EmojiInputFilter(), LengthInputFilter(60)

        )
        // Pending title and content take priority over the published values when they are
        // non-empty. setText fires the content watcher, and the cursor is then moved to the end of
        // each field.
        currentBlog?.let { editEntity ->
            val currentTitle = editEntity.titlePending.ifEmpty { editEntity.title }
            val currentContent = editEntity.contentPending.ifEmpty { editEntity.content }
            val currentYoutubeUrl=editEntity.youtubeUrl.ifEmpty { editEntity.youtubeUrl }
            etTitle.setText(currentTitle)
            etContent.setText(currentContent)
            etVideoUrl.setText(currentYoutubeUrl)
            etTitle.setSelection(etTitle.text.toString().length)
            etContent.setSelection(etContent.text.toString().length)
            etVideoUrl.setSelection(etVideoUrl.text.toString().length)
            // This watcher is attached only in edit mode, where the video link is part of the
            // unchanged check.
            etVideoUrl.addTextChangedListener(object :TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    setRightState()
                }

            })
        }

        // Initial counters for the prefilled text, shown before any watcher fires.
        tvTextLength.text = getCountText(etContent.text.toString().length, contentMaxLength, 0)

        tvTitleLength.text = getCountText(etTitle.text.toString().length, 60, 0)
        etContent.setOnTouchListener(SolveEditTextScrollClash(etContent))
        etTitle.setOnTouchListener(SolveEditTextScrollClash(etTitle))
    }

    /**
     * The suppression allows assigning the adapter's data directly, so the adapter and the
     * activity share the one photos list and later edits only need a notify.
     */
    @Suppress("INVISIBLE_SETTER")
    private fun initBlogPicture() {
        /*----------- init image list --------*/
        photos.clear()
        // Every new post starts with just the add tile.
        photos.add(photoPlaceHolder)
        selectedAssetList.clear()

        photoAdapter = BlogItemPicturePagerAdapter().apply {
            data = photos
            setOnItemClickListener { _, view, position ->
                val pathList = photos.filter { it != photoPlaceHolder }
                AddPicturePreviewDialog(this@AddBlogActivity,pathList,position).show()
            }
        }
        // Three columns with 5dp gaps.
        photoRecycler.layoutManager = GridLayoutManager(this, 3)
        photoRecycler.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        photoRecycler.adapter = photoAdapter

        /*----------- update photos -----------*/
        currentBlog?.let {
            // Only the first stored picture is used, giving [url, placeholder]. Both attach ids
            // are set equal, so the picture counts as unchanged.
            if (it.picsInfo.isNotEmpty()) {
                photos.clear()
                photos.add(it.picsInfo[0].url)
                photos.add(photoPlaceHolder)
                tempAttachId = it.picsInfo[0].attachId
                currentAttachId = tempAttachId
                updateRecyclerView()
            }
        }
    }

    /**
     * 跳转相册选图
     */
    internal fun jumpAddPhoto() {
        // Request code 10001 is matched in onActivityResult. The gallery opens after the photo
        // permission callback runs and is limited to MAX_UPLOAD_PICTURE_SIZE picks of type 1.
        PermissionHelper.requestByPhoto(this) {
            go("/common/gallery", this, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", MAX_UPLOAD_PICTURE_SIZE)
                withIntegerArrayList("select_type", arrayListOf(1))
            }
        }

    }


    /**
     * 在内容中添加或移除标签
     */
    internal fun updateTagContent(tagEntity: TagEntity,isRemove: Boolean) {
        // Removal works on the last occurrence of the tag text and does nothing if the text is
        // absent. Example: "hi #a " gives start 3, end 5 and offset 1, so replace(2, 5) leaves "hi
        // ".
        if (isRemove) {
            if (etContent.text.isNotEmpty()) {
                val element = etContent.text
                val elmStart = etContent.text.lastIndexOf(tagEntity.descr)
                if (elmStart < 0) return
                // When the tag is the whole content, the end is pulled back by one so the extra
                // character added below stays in range. Example: "#a" gives replace(0, 2) and an
                // empty field.
                val elmEnd = if (tagEntity.descr.length == etContent.text.length) {
                    elmStart + tagEntity.descr.length - 1
                } else {
                    elmStart + tagEntity.descr.length
                }

                // 标签不在开头时连同前一个字符删除，否则连同后一个字符删除
                val offset = if (elmStart != 0) 1 else 0
                element.replace(elmStart - offset, elmEnd + (1 - offset), "")
            }

        } else {
            // A space is added first so the tag never joins the preceding word.
            if (etContent.text.isNotEmpty()) {
                if (etContent.text.last().toString() != " ") {
                    etContent.text.append(" ")
                }
            }

            // The tag was just appended, so its last occurrence is this copy. "hi" becomes "hi #a",
            // giving start 3 and end 5.
            etContent.text.append(tagEntity.descr)
            val elmStart = etContent.text.lastIndexOf(tagEntity.descr)
            val elmEnd = elmStart + tagEntity.descr.length
            tagEntity.start = elmStart
            tagEntity.end = elmEnd

            // The trailing space separates later typing, and removal of a leading tag deletes it
            // along with the tag.
            etContent.text.append(" ")

        }
    }


    /**
     * 更新内容字数
     */
    private fun updateTextLength() {
        tvTextLength.text = getCountText(etContent.text.length, contentMaxLength, 0)
    }

    /**
     * Builds "num/maxNum" and colours num red only below minNum. Every caller passes 0 with a
     * length, so the count is never red.
     */
    private fun getCountText(num: Int, maxNum: Int, minNum: Int): Spanned {
        val colorSpan: ForegroundColorSpan
        val red = color(CommonR.color.warn_red_color)
        val spannableStringBuild = SpannableStringBuilder()
        if (num < minNum) {
            colorSpan = ForegroundColorSpan(red)
            var index = spannableStringBuild.length
            spannableStringBuild.append("$num")
            spannableStringBuild.setSpan(
                colorSpan, index, spannableStringBuild.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } else {
            spannableStringBuild.append("$num")

        }
        spannableStringBuild.append("/")

        spannableStringBuild.append("$maxNum")

        // Returns an immutable copy of the builder.
        return SpannedString(spannableStringBuild)
    }

    /**
     * Rebuilds the chosen-tag list from scratch by matching every catalog descr in the content,
     * and stores each match's range on the entity. An empty content simply clears the list.
     */
    private fun checkMatchTag() {
        val c = etContent.text.toString()

        if (c.isEmpty()) {
            chooseHashTagList.clear()
            blogTagAdapter.notifyDataSetChanged()
            return
        }
        val currentStr = c.let {
            it
        }
        // The non-null assertion holds because this runs only when blogAllTagList is non-empty,
        // and that list is filled only in dealDataSource right after tagsPattern is compiled.
        val m = tagsPattern!!.matcher(currentStr)
        chooseHashTagList.clear()

        while (m.find()) {
            val start = m.start()
            val end = m.end()
            blogAllTagList.firstOrNull {
                // The empty branch of (|\n) is tried first, so a match ends right after the tag
                // text and the substring equals a catalog descr. A tag that appears twice adds the
                // same entity twice, keeping the later range.
                it.descr == c.substring(start, end)
            }?.let {
                it.start = start
                it.end = end
                chooseHashTagList.add(it)
                blogTagAdapter.notifyDataSetChanged()
            }

        }

        // Refreshes the adapter even when nothing matched, so the cleared selection is shown.
        if (chooseHashTagList.isEmpty()) {
            blogTagAdapter.notifyDataSetChanged()
        }

    }

    /**
     * 初始化ToolBar
     */
    private fun initToolBar() {
        // Back goes through the discard check, the centre scrolls to the top and the right text
        // posts. rightText is kept so setRightState can style it; before this runs, setRightState
        // does nothing.
        getToolbar().apply {
            left(CommonR.drawable.icon_back).click {
                showBackDialog()

            }
            center(emptyTopTitle).apply { click { svRoot.scrollTo(0,0) } }
            rightText = right(string(CommonR.string.post_upper)).apply { click { postBlog() } }
        }
    }

    /**
     * Reads the edit entity and registers for ChooseBlogTagEvent.
     */
    override fun initBeforeSetContent() {
        val blogEntity = intent.getSerializableExtra("BLOG_EDIT_ENTITY")
        if (blogEntity != null) {
            currentBlog = blogEntity as BlogEntity
        }
        /*--------------for eventBus-----------------*/
        EventBusHelper.register(this)

    }


    /*------------------initBlogTag------------------*/
    @Suppress("INVISIBLE_SETTER")
    private fun initBlogLabels() {
        // Tag chips are laid out in two horizontal rows; nested scrolling and item animations are
        // turned off.
        rvLabelList.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
        rvLabelList.isNestedScrollingEnabled = false
        rvLabelList.itemAnimator = null
        // A preselected tag id is applied by bindDefaultTag once the catalog has loaded.
        hashTagId = intent.getStringExtra("blog/hashTagBlog/id") ?: ""

        // The adapter is given the chosen list as well as the catalog list as its data.
        blogTagAdapter = BlogTagAdapter(chooseHashTagList).apply {
            data = blogAllTagList
            addChildClickViewIds(R.id.tvAddTag, R.id.tvLabel)
            setOnItemChildClickListener { adapter, view, position ->
                if (view.id == R.id.tvAddTag) {
                    startActivity(Intent(this@AddBlogActivity, BlogLabelActivity::class.java))
                } else if (view.id == R.id.tvLabel) {
                    // Tapping an already chosen tag deletes its text. The content watcher then
                    // rebuilds chooseHashTagList, which drops the tag.
                    if (getCurrentTagSize(blogAllTagList[position]) >= eachTagMaxTimes) {
                        updateTagContent(blogAllTagList[position],true)
                        blogTagAdapter.notifyDataSetChanged()

                        return@setOnItemChildClickListener
                    }
                    // The +1 is the separator space. With 1995 characters and "#abc", 1995+4+1 =
                    // 2000 is still allowed.
                    if (etContent.text.length + blogAllTagList[position].descr.length + 1> contentMaxLength) {
                        return@setOnItemChildClickListener
                    }
                    val tagEntity = blogAllTagList[position]
                    // start and end are overwritten with the real range by updateTagContent.
                    tagEntity.start = etContent.text.length
                    tagEntity.end = tagEntity.descr.length
                    chooseHashTagList.add(tagEntity)
                    updateTagContent(tagEntity,false)
                    updateTextLength()
                    setRightState()
                    notifyItemChanged(position)

                }
            }
        }
        rvLabelList.adapter = blogTagAdapter
        // A cached catalog is used as is, with no network refresh. Otherwise the catalog is
        // fetched, stored as JSON and loaded, and the spinner is dismissed on completion.
        val cacheJson = SharedPreferenceUtil.get("key_blog_tag_list", "")
        if (cacheJson.isNotEmpty()) {
            val dataCacheList = JsonUtil.fromJson<List<TagEntity>>(
                cacheJson,
                object : TypeToken<List<TagEntity>>() {}.type
            ) ?: mutableListOf()
            if (dataCacheList.isNotEmpty()) {
                dealDataSource(dataCacheList)
            }
        } else {
            showLoading()
            ApiService.getApi()
                .getBlogTags()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = {
                    SharedPreferenceUtil.put("key_blog_tag_list", JsonUtil.toJson(it))

                    dealDataSource(it)
                }, onComplete = {
                    dismissLoading()
                }))
        }

        //edit blog add tag
        currentBlog?.let {
            if (it.hashtag.isNotEmpty()) {
                chooseHashTagList.addAll(it.hashtag)
            }
        }
    }

    /**
     * Id of a tag to preselect, read from the intent; empty means none.
     */
    private var hashTagId = ""
    /**
     * The alternation source that tagsPattern is compiled from.
     */
    private var allTagsDescStrMatch = ""
    /**
     * Appends the text of each catalog tag whose id matches hashTagId, and adds that tag to the
     * chosen list.
     */
    private fun bindDefaultTag() {
        if (hashTagId.length > 0) {
            val checkTags = blogAllTagList.filter { it.id == hashTagId }
            checkTags.forEach {
                chooseHashTagList.add(it)
                etContent.text.append(it.descr)
                etContent.text.append("")
                setRightState()
            }

        }
    }

    /**
     * An empty list is ignored, which keeps the previous catalog and pattern. For descrs "#a" and
     * "#b" the pattern is (\Q#a\E(|\n))|(\Q#b\E(|\n)), so the tags are matched literally.
     */
    private fun dealDataSource(it: List<TagEntity>) {
        if ( it.isNotEmpty()) {
            blogAllTagList.clear()
            blogAllTagList.addAll(it)
            allTagsDescStrMatch = blogAllTagList.joinToString("|") { "(${Pattern.quote(it.descr)}(|\n))" }
            tagsPattern = Pattern.compile(allTagsDescStrMatch)
            bindDefaultTag()
            blogTagAdapter.notifyDataSetChanged()
        }
    }


    /**
     * 修改右侧发布按钮状态
     */
    internal fun setRightState() {
        currentBlog?.let {
            val currentTitle = it.titlePending.ifEmpty { it.title }
            val currentContent = it.contentPending.ifEmpty { it.content }
            if (currentTitle == etTitle.text.toString().trim() &&
                currentContent == etContent.text.toString().trim()
                && it.hashtag.size > 0 && currentAttachId == tempAttachId &&
                (it.picsInfo.firstOrNull()?.url ?: "") == photos.filter { it != photoPlaceHolder }.joinToString(",") && it.youtubeUrl==etVideoUrl.text.toString()
            ) {
                //图片没有改变
                rightText?.setTextColor(color(CommonR.color.text_sub_theme))
                rightText?.isEnabled = false
                return
            }
        }
        if (etTitle.text.trim().isNotEmpty() && etContent.text.trim().isNotEmpty()) {
            rightText?.setTextColor(color(CommonR.color.text_theme))
            rightText?.isEnabled = true
        } else {
            rightText?.setTextColor(color(CommonR.color.text_sub_theme))
            rightText?.isEnabled = false
        }
    }

    /**
     * 检查URI是否存在
     */
    private fun isPathsNotFound(paths: MutableList<String>): Boolean {
        if (paths.contains(photoPlaceHolder) && paths.size == 1) {
            return false
        }
        val temp = mutableListOf<String>()
        paths.forEach { path ->
            if (path == photoPlaceHolder) {
                return@forEach
            } else {
                if (FileUtils.isFileExists(path))return@forEach
            }
            temp.add(path)
        }
        paths.removeAll(temp)
        return temp.isNotEmpty()
    }


    internal fun updateRecyclerView() {
        photoAdapter.notifyDataSetChanged()
    }

    /**
     * Photo adapter over the shared photos list, with the add tile as one item type and the chosen
     * pictures as the other.
     */
    inner class BlogItemPicturePagerAdapter : BaseDelegateMultiAdapter<String, BaseViewHolder>() {
        init {
            // 0: 添加图片占位, 1: 已选图片
            setMultiTypeDelegate(object : BaseMultiTypeDelegate<String>() {
                override fun getItemType(data: List<String>, position: Int): Int {
                    return if (data[position] == photoPlaceHolder) 0 else 1
                }
            })
            getMultiTypeDelegate()
                ?.addItemType(0, R.layout.item_blog_album_add)
                ?.addItemType(1, R.layout.item_add_blog_photo)
        }

        /**
         * Once a picture is chosen, photos is [path, placeholder] and only the first item is
         * shown, which hides the add tile at the one-picture limit.
         */
        override fun getDefItemCount() = if (photos.size > 1) 1 else super.getDefItemCount()

        override fun convert(holder: BaseViewHolder, item: String) {
            when (item) {
                photoPlaceHolder -> {
                    // The placeholder tile opens the gallery too, like llAddPhoto.
                    holder.itemView.click { jumpAddPhoto() }
                }
                else -> {
                    holder.getView<ImageView>(R.id.iv_pic).load(item, "option_normal")
                    holder.getView<ImageView>(R.id.ivDeleteVideo).click {
                        // After confirmation the photo is removed. Deleting the edited blog's
                        // original picture blanks currentAttachId, so the post sends no attach id
                        // and setRightState sees a change. The add tile reappears because photos
                        // shrinks to one entry.
                        deletePhotoDialog {

                            if (photos.remove(item)) {
                                if (tempAttachId.isNotEmpty()) {
                                    currentBlog?.let {
                                        if (it.picsInfo.isNotEmpty()) {
                                            val currentUrl = currentBlog?.picsInfo?.get(0)?.url ?: ""
                                            if (item == currentUrl) {
                                                currentAttachId = ""

                                            }
                                        }
                                    }
                                }
                                selectedAssetList.clear()
                            }
                            updateRecyclerView()
                            setRightState()
                        }
                    }
                }
            }
        }
    }

    /**
     * 发表内容
     */
    private fun postBlog() {
        // A title or content that isSpace rejects stops the post with a toast.
        if (etTitle.text.toString().isSpace() || etContent.text.toString().isSpace()) {
            ToastUtils.textToast(CommonR.string.blog_post_empty)
        } else {
            val url = etVideoUrl.text.toString()
            if (!url.isSpace()&& (YouTubeHelper.getVideoId(url) ==null|| url.split("http").size>2)){
                ToastUtils.textToast(CommonR.string.blog_youtube_url_error)
                return
            }
            //验证 图片是否存在
            if (isPathsNotFound(photos)) {
                if (tempAttachId.length == 0) {
                    ToastUtils.textToast(
                        string(CommonR.string.image_path_not_found)
                    )
                }
            }
            //过滤占位图
            val containsPlaceHolder = photos.remove(photoPlaceHolder)

            val chooseList = mutableListOf<String>()
            if (containsPlaceHolder) {
                chooseList.clear()
                chooseList.addAll(photos)
            }

            // localId is the current time in milliseconds. Tag ids are joined with the default ",
            // " separator, so "1" and "2" become "1, 2".
            val blog = CacheBlog(
                attachId = currentAttachId,
                //如果是编辑，这里会给值，否则是 ""
                blogId = currentBlog?.blogId ?: "",
                localId = System.currentTimeMillis(),
                content = etContent.text.toString().trim(),
                title = etTitle.text.toString().trim(),
                youtubeUrl = etVideoUrl.text.toString().trim(),
                photoPath = chooseList,
                hashTagId = chooseHashTagList.joinToString { it.id }
            )

            val serviceIntent = Intent(this, PostBlogService::class.java)
            // The cast picks the Serializable putExtra overload. The service does the posting, so
            // the screen finishes straight away.
            serviceIntent.putExtra("blog_cache",blog as Serializable)
            startService(serviceIntent)
            finish()
        }


    }

    /**
     * Each selected path is inserted before the trailing placeholder, so [placeholder] plus
     * "p.jpg" becomes ["p.jpg", placeholder].
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val bundle = result?.extras
            val currentSelectAssets = bundle?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (currentSelectAssets != null && currentSelectAssets.isNotEmpty()) {
                selectedAssetList.clear()
                selectedAssetList.addAll(currentSelectAssets)
                selectedAssetList.forEach {
                    photos.add(photos.size - 1, it.path)
                }
                updateRecyclerView()
                // Only edit mode re-checks the button, because for a new post photos never affect
                // it.
                if (currentBlog != null) {
                    setRightState()
                }
            }
        }
    }

    /**
     * Number of chosen entries with the same id, counting duplicates.
     */
    private fun getCurrentTagSize(tagEntity: TagEntity): Int {
        return chooseHashTagList.filter {
            it.id == tagEntity.id
        }.size
    }

    /*--------------for eventBus-----------------*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChooseBlogTagEvent) {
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


    /**
     * The delete action runs only when the confirm button is pressed.
     */
    internal fun deletePhotoDialog(delete: () -> Unit) {
        val content = string(CommonR.string.post_delete_photo_tips)
        val sure = string(CommonR.string.label_ok)
        val cancel = string(CommonR.string.label_cancel)
        CustomAlertDialog(
            this,
            content = content, rightText = sure, rightAction = delete, leftText = cancel
        ).show()
    }

    /**
     * In edit mode, leaving without a prompt requires the same trimmed title, content and link,
     * the same picture URLs at the same indices, and the same hashtag ids in the same order. A new
     * post leaves directly only when every field is blank and no photo or tag was added; any other
     * case asks for confirmation.
     */
    private fun showBackDialog() {
        currentBlog?.let {
            val currentTitle = it.titlePending.ifEmpty { it.title }
            val currentContent = it.contentPending.ifEmpty { it.content }
            val currentYoutubeUrl=it.youtubeUrl.ifEmpty { it.youtubeUrl }
            if (currentTitle.trim() != etTitle.text.toString().trim() ||
                currentContent.trim() != etContent.text.toString().trim()
                ||currentYoutubeUrl.trim() != etVideoUrl.text.toString().trim()) {
                backDialog()
            } else {
                if (it.picsInfo.isEmpty()) {
                    if (photoAdapter.data.isNotEmpty()) {
                        if (photoAdapter.data.first() != photoPlaceHolder) {
                            backDialog()
                            return
                        }
                    }


                } else {
                    var isChange = false
                    it.picsInfo.forEachIndexed { index, blogPictureInfoEntity ->
                        if (photos.getOrNull(index) != blogPictureInfoEntity.url) {
                            isChange = true
                        }
                    }
                    if (isChange) {
                        backDialog()
                        return
                    }
                }
                if (it.hashtag.size != chooseHashTagList.size) {
                    backDialog()
                    return
                } else {
                    var isChange = false
                    it.hashtag.forEachIndexed() { index, tagEntity ->
                        if (chooseHashTagList[index].id != tagEntity.id) {
                            isChange = true
                        }
                    }
                    if (isChange) {
                        backDialog()
                        return
                    }
                }
                finish()
            }

        } ?: kotlin.run {


            if (etTitle.text.trim().isEmpty() && etContent.text.trim().isEmpty() && etVideoUrl.text.trim().isEmpty()) {
                // A data size over one means a real photo sits before the placeholder.
                if (photoAdapter.data.size > 1 || chooseHashTagList.isNotEmpty()) {
                    backDialog()
                    return
                }
                finish()
            } else {
                backDialog()
            }
        }
    }


    /**
     * Discard finishes the screen, and Cancel only closes the dialog.
     */
    private fun backDialog() {
        val content = "ARE YOU SURE YOU WANT TO DISCARD YOUR POST?"
        val yes = "DISCARD"
        val no = "CANCEL"
        CustomAlertDialog(this, content = content, rightText = yes, leftText = no, leftAction = {}, rightAction = {
            finish()
        }).show()
    }

    /**
     * System back goes through the same unsaved-changes check as the toolbar back button.
     */
    override fun onBackPressed() {
        showBackDialog()
    }


    override fun onDestroy() {
        super.onDestroy()
        /*--------------for eventBus-----------------*/
        EventBusHelper.unregister(this)
    }

    /**
     * Hides the keyboard when a touch lands outside the three edit fields, then dispatches the
     * event normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        /*点击其他区域时隐藏键盘，这里传入所有可能编辑的editText即可*/
        hideInputWhenTouchOtherView(
            ev,
            mutableListOf(
                etContent,
                etTitle,
                etVideoUrl,
            )
        )
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        const val CURRENT_SELECT_TAG_KEY = "current_select_tag_key"
        /**
         * The gallery limit, which matches the single item getDefItemCount shows once a picture is
         * chosen.
         */
        private const val MAX_UPLOAD_PICTURE_SIZE = 1
        private const val HASH_TAG_SUFFIX = ""

    }


    /**
     * Null until dealDataSource compiles the catalog.
     */
    private var tagsPattern: Pattern? = null

}
