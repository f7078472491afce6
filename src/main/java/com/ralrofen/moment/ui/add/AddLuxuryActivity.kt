/*
 * Builds a post screen where the user writes up to 200 characters, picks up to six photos from a
 * gallery route and attaches hashtags that live inside the text itself. initBeforeSetContent turns
 * the tag config into hashTagList and one regex, tagsPattern. Each text edit rescans the text with
 * tagsPattern to rebuild chooseHashTagList. Tapping a source tag appends or removes its text
 * through updateContent, and that edit then triggers the same rescan. The photo list ends with a
 * placeholder item that opens the gallery, and onActivityResult replaces the list with the gallery
 * result. On post, tag text is cut from the content and the tags are sent separately with the
 * pictures.
 */
package com.ralrofen.moment.ui.add

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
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
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.LuxyCaptionWithPicture
import com.ralrofen.common.data.entity.PreviewCaptionEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.dialog.AllTagsDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MaxTagReminderDialog
import com.ralrofen.common.event.UploadLuxuryEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.preview.PictureWithCaptionDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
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
import com.ralrofen.moment.R
import com.ralrofen.moment.entity.CacheLuxury
import com.ralrofen.moment.service.PostLuxuryService

import java.util.regex.Pattern

class AddLuxuryActivity : BaseActivity() {

    companion object {
        /**
         * A single space. A tag counts as present only when this follows it, and updateContent
         * appends it after every tag it inserts.
         */
        private const val HASH_TAG_SUFFIX: String = " "
    }

    private val ivAvatar: ImageView by bind(R.id.iv_avatar)
    private val tvUsername: TextView by bind(R.id.tv_username)
    private val tvServiceAgreement: TextView by bind(R.id.tvServiceAgreement)

    private val tvAddPhotos: TextView by bind(R.id.tvAddPhotos)
    private val etContent: EditText by bind(R.id.et_content)

    private val tvTextLength: TextView by bind(R.id.tvTextLength)
    private val photoRecycler: RecyclerView by bind(R.id.photos_recycle)
    private val rvLabelSourceList: RecyclerView by bind(R.id.rvLabelSourceList)
    private val rvLabelChooseList: RecyclerView by bind(R.id.rvLabelChooseList)
    private val addTagsTitle: LinearLayout by bind(R.id.title_add_tags)

    private var rightText: TextView? = null
    /**
     * Filled from the intent extra. The string template turns a missing extra into the text
     * "null".
     */
    private var openFrom: String = ""


    private lateinit var photoAdapter: LuxuryItemPicturePagerAdapter
    /**
     * Holds the chosen pictures followed by photoPlaceHolder as the last entry. photoAdapter uses
     * this same list as its data, so changes appear once the adapter is notified.
     */
    private val photos = mutableListOf<LuxyCaptionWithPicture>()
    private val photoPlaceHolder = LuxyCaptionWithPicture(null, "photo_placeHolder")

    /**
     * Built in initBeforeSetContent. It stays empty when the config has no tags, and initTag then
     * hides the source list.
     */
    private var hashTagList: MutableList<TagEntity> = mutableListOf()


    /**
     * Holds the tags currently found in the text, with their offsets. Both tag adapters use this
     * list as their data, so clearing or refilling it changes what they show.
     */
    private val chooseHashTagList = mutableListOf<TagEntity>()


    /**
     * Alternation of quoted tag texts, each followed by the suffix. For example, tags "a" and "b
     * c" give \Qa\E |\Qb c\E followed by a space.
     */
    private var allTagsDescStrMatch: String = ""

    /**
     * Stays null when there are no tags. checkMatchTag then returns early and leaves the current
     * selection as it is.
     */
    private var tagsPattern: Pattern? = null


    override fun getLayoutId(): Int = R.layout.activity_add_luxy

    /**
     * Shows the tip text followed by the agreement label in the theme color. Clicking the label
     * runs AgreementJumpAction.
     */
    private fun initAgreement() {
        val textColor = color(com.ralrofen.common.R.color.text_theme)
        tvServiceAgreement.buildSpannableString {
            addText(string(R.string.luxury_add_post_tips))
            addText(string(com.ralrofen.common.R.string.label_service_agreement)) {
                setColor(textColor)
                onClick(AgreementJumpAction(this@AddLuxuryActivity))
            }
        }
    }

    override fun initView() {
        initToolBar()
        ivAvatar.load(
            UserManager.getInstance().getUser()?.avatar, "option_circle"
        )
        tvUsername.text = StringUtils.deleteSugar(UserManager.getInstance().getUser()?.username)
        initAgreement()
        // The list starts with only the placeholder, which shows as the add button.
        photos.clear()
        photos.add(photoPlaceHolder)
        photoAdapter = LuxuryItemPicturePagerAdapter()
        photoAdapter.setNewInstance(photos)
        //点击事件
        photoAdapter.addChildClickViewIds(R.id.iv_pic, R.id.ivDeleteVideo)
        photoAdapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                // The caption dialog receives the pictures without the placeholder. Because the
                // placeholder is always last, the adapter position equals the index in that
                // filtered list.
                R.id.iv_pic -> showCaptionDialog(position)
                R.id.ivDeleteVideo -> {
                    //回退删除
                    selectedAssetList.find { it.path == photos[position].path }?.let {
                        selectedAssetList.remove(it)
                    }
                    photos.removeAt(position)
                    updateRecyclerView()
                    setRightState()
                }
            }
        }

        // Tag lists are set up only when this resource flag is on. Otherwise tagAdapter is never
        // initialized, which is why checkMatchTag tests isInitialized.
        if (boolean(com.ralrofen.common.R.bool.moment_need_post_hash_tag)) {
            initTag()
        }
        photoRecycler.layoutManager = GridLayoutManager(this, 3)
        photoRecycler.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        photoRecycler.adapter = photoAdapter
        updateRecyclerView()
        addTagsTitle.click {
            // The dialog gets the current length and the 200 limit. Its callback sets
            // isAllDialogSelect so afterTextChanged skips rescanning while the dialog edits the
            // text, and dismissing the dialog resets the flag.
            val dialog =
                AllTagsDialog(
                    context = this,
                    allContentLength = etContent.text.length,
                    contentMaxLength = 200,
                    dataList = hashTagList,
                    selectList = chooseHashTagList,
                    itemClickCallback = { tagEntity, isRemove ->
                        isAllDialogSelect = true
                        updateContent(tagEntity, isRemove)
                    },
                )
            dialog.setOnDismissListener {
                //设置成初始值
                isAllDialogSelect = false
            }
            dialog.show()
        }

        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                updateTextLength()
                setRightState()
                // Skips the rescan while the all-tags dialog is changing the text. Otherwise the
                // rescan rebuilds the selection from the text on every edit.
                if (!isAllDialogSelect) {
                    checkMatchTag()//校验（匹配）
                }
            }
        })
        setRightState()
        tvTextLength.text = getCountText(0, 200, 0)
    }

    /**
     * 更新 输入框最大长度
     */
    private fun updateTextLength() {
        // The count covers the whole text, including inserted tags and spaces. With a minimum of
        // 0, getCountText never takes its red branch here.
        tvTextLength.text = getCountText(etContent.text.length, 200, 0)
    }

    /**
     * 校验  标签的匹配
     */
    private fun checkMatchTag() {
        val content = etContent.text.toString()
        if (content.isEmpty()) {
            chooseHashTagList.clear()
            return
        }
        // A space is appended to the text so that a tag at the very end still has its trailing
        // space and matches.
        val mathcer = tagsPattern?.matcher("$content$HASH_TAG_SUFFIX") ?: return
        // Rebuilds the selection from scratch on every scan.
        chooseHashTagList.clear()
        while (mathcer.find()) {
            val startTag = mathcer.start()
            // The end drops the matched trailing space. For "hi #fun" with tag "#fun", the match
            // "#fun " spans 3..8, so endTag is 7 and substring(3, 7) gives "#fun".
            val endTag = mathcer.end() - 1
            // find returns the same TagEntity object on every match. A tag that appears twice is
            // therefore added twice and keeps the offsets of its last match.
            hashTagList.find { it.descr == content.substring(startTag, endTag) }?.apply {
                start = startTag
                end = endTag
                chooseHashTagList.add(this)
                if (::tagAdapter.isInitialized) tagAdapter.notifyDataSetChanged()
            }
        }
        if (chooseHashTagList.isEmpty() && ::tagAdapter.isInitialized)
            tagAdapter.notifyDataSetChanged()
    }

    private var isAllDialogSelect = false

    private lateinit var tagAdapter: MomentAllTagSourceAdapter

    //标签最多次数
    private val eachTagMaxTimes = 1
    private val totalTagMaxTimes = 20

    /**
     * 初始化标签展示
     */
    private fun initTag() {
        // Shows the chosen tags in a wrapping flexbox row. The delete button removes only the list
        // entry and then refreshes the hint, the counter and the source list.
        val selectedAdapter = MomentTagSourceAdapter(isDelete = false, isChooseHashTag = true)
        selectedAdapter.setNewInstance(chooseHashTagList)
        selectedAdapter.addChildClickViewIds(R.id.ivDelete)
        selectedAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view?.id) {
                R.id.ivDelete -> {
                    chooseHashTagList.removeAt(position)
                    adapter.notifyItemRemoved(position)
                    if (chooseHashTagList.size == 0) adapter.notifyDataSetChanged()
                    rvLabelChooseList.visible(false)
                    setContentHint()
                    updateTextLength()
                    tagAdapter.notifyDataSetChanged()
                }
            }
        }
        val managerSelectd = FlexboxLayoutManager(this)
        // 横向排列，从起始位置对齐
        managerSelectd.flexDirection = FlexDirection.ROW
        managerSelectd.justifyContent = JustifyContent.FLEX_START
        rvLabelChooseList.layoutManager = managerSelectd
        rvLabelChooseList.adapter = selectedAdapter

        // With no source tags, the source list is hidden and tagAdapter is left uninitialized.
        if (hashTagList.isEmpty()) {
            rvLabelSourceList.gone()
            return
        }

        rvLabelSourceList.visible()
        rvLabelSourceList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // The position is made 1-based, so only the last tag gets a 32dp right margin at
                // the end of the horizontal scroll.
                val position = parent.getChildAdapterPosition(view) + 1

                if (position == hashTagList.size) {//最后一个
                    outRect.right = 32.dp2Px()
                } else {
                    outRect.right = 0
                }
            }
        })

        tagAdapter = MomentAllTagSourceAdapter(chooseHashTagList).apply {
            setNewInstance(hashTagList)
        }
        // A tap is handled in order: a tag already chosen is removed from the text, a selection at
        // 20 shows a reminder, and a tag that would push the text past 200 is ignored. Only a tag
        // that passes all three checks is appended.
        tagAdapter.setOnItemClickListener { _, _, position ->
            getCurrentTagSize(hashTagList[position]).run {
                if (this >= eachTagMaxTimes) {
                    updateContent(hashTagList[position], true)
                    tagAdapter.notifyDataSetChanged()
                    return@setOnItemClickListener
                }
            }
            if (chooseHashTagList.size >= totalTagMaxTimes) {
                MaxTagReminderDialog(
                    this,
                    string(com.ralrofen.common.R.string.max_tag_reached),
                    string(com.ralrofen.common.R.string.max_tag_reached_detail),
                ).show()
                return@setOnItemClickListener
            }
            (etContent.text.length + hashTagList[position].descr.length + 1).run {
                if (this > 200) return@setOnItemClickListener
            }

            hashTagList[position].apply {
                start = etContent.text.length
                end = descr.length
                // The appends in updateContent fire afterTextChanged, which rebuilds
                // chooseHashTagList from the text. The rescan therefore replaces this entry and
                // the offsets set above.
                chooseHashTagList.add(hashTagList[position])
            }
            updateContent(hashTagList[position], false)
            rvLabelChooseList.visible(false)
            updateTextLength()
            tagAdapter.notifyItemChanged(position)
        }
        //两行横向滚动的瀑布流
        rvLabelSourceList.layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
        rvLabelSourceList.adapter = tagAdapter
    }

    /**
     * tag标签数量
     */
    private fun getCurrentTagSize(tagEntity: TagEntity): Int {
        // Matches by id. This can exceed 1 because the rescan adds the same object once for each
        // occurrence in the text.
        return chooseHashTagList.filter { it.id == tagEntity.id }.size
    }

    /**
     * 加标签 会先添加空格
     */
    private fun updateContent(tagEntity: TagEntity, isDelete: Boolean) {
        // Removes the last occurrence of the tag together with one adjacent space. The space
        // before it is removed, or the space after it when the tag is at index 0. For example, "hi
        // #fun " becomes "hi " through replace(2, 7), and "#fun hi" becomes "hi" through
        // replace(0, 5).
        if (isDelete) {
            if (etContent.text.isNotEmpty()) {
                val index = etContent.text.lastIndexOf(tagEntity.descr)
                etContent.text.replace(
                    index - (if (index == 0) 0 else 1),
                    index + tagEntity.descr.length +
                            (1 - (if (index == 0) 0 else 1)), ""
                )
            }
        } else {
            // Adds a separating space only when the text is non-empty and does not already end in
            // one. The offsets are then taken from the tag just appended, before the trailing
            // space is added.
            if (etContent.text.isNotEmpty() && etContent.text.last()
                    .toString() != HASH_TAG_SUFFIX
            ) etContent.text.append(HASH_TAG_SUFFIX)
            etContent.text.append(tagEntity.descr)
            val index = etContent.text.lastIndexOf(tagEntity.descr)
            tagEntity.start = index
            tagEntity.end = index + tagEntity.descr.length
            etContent.text.append(HASH_TAG_SUFFIX)
        }
    }

    /**
     * Toggles the hint. A non-empty hint is cleared, and the default hint is restored only when no
     * tag is chosen.
     */
    private fun setContentHint() {
        if (etContent.hint.isNotEmpty()) etContent.hint = ""
        else if (chooseHashTagList.size <= 0) etContent.hint =
            string(R.string.label_add_luxury_hint)
    }

    private fun getCountText(num: Int, maxNum: Int, minNum: Int): Spanned {
        val errorColor = color(com.ralrofen.common.R.color.warn_red_color)
        // Only a count below the minimum is wrapped in a font tag with the warning color. Every
        // other count is plain "num/max" text.
        return if (num < minNum)
            Html.fromHtml(
                "<font color=\"${errorColor}\">" + num + "</font>/$maxNum",
                Html.FROM_HTML_MODE_LEGACY
            )
        else {
            SpannableString("${num}/$maxNum")
        }
    }

    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }
        toolbar.center(string(R.string.label_post_luxury_title), com.ralrofen.common.R.color.text_theme)
        // The post button is kept in rightText so setRightState can enable or disable it.
        toolbar.right(string(com.ralrofen.common.R.string.post_upper)).also { rightText = it }.click {
            postMoment()
        }
    }

    override fun initBeforeSetContent() {

        openFrom = "${intent.getStringExtra("OPEN_FROM")}"

        val data = TypeConfig.getInstance().typeHashTag.data
        if (data.isNotEmpty()) {
            // Each config entry becomes a tag, with the key as a string for its id and the value
            // as its text.
            hashTagList = data.map {
                TagEntity().apply {
                    id = it.key.toString()
                    descr = it.value
                }
            } as MutableList<TagEntity>
            // 每个标签后需紧跟一个空格才算匹配
            allTagsDescStrMatch = hashTagList.joinToString("|") {
                Pattern.quote(it.descr) + HASH_TAG_SUFFIX
            }
            tagsPattern = Pattern.compile(allTagsDescStrMatch)
        }
    }


    private fun setRightState() {
        // Enabled only when the list holds more than the placeholder, meaning at least one
        // picture. Text alone never enables posting.
        if (photoAdapter.data.isNotEmpty() && photoAdapter.data.size != 1) {
            rightText?.setTextColor(color(com.ralrofen.common.R.color.text_theme))
            rightText?.isEnabled = true
        } else {
            rightText?.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
            rightText?.isEnabled = false
        }
    }

    private fun updateRecyclerView() {
        photoAdapter.notifyDataSetChanged()
        // Shows the number of selected assets, not the number of adapter items.
        tvAddPhotos.text =
            string(com.ralrofen.common.R.string.add_photo_0_6_for_luxury, selectedAssetList.size)
    }

    /**
     * 发布时
     */
    private fun postMoment() {
        // Blocks posting only when the text is blank and there are no pictures.
        if (etContent.text.toString().isSpace()) {
            if (photos.isEmpty() || photos.size == 1) {
                ToastUtils.textToast(string(com.ralrofen.common.R.string.moments_post_empty))
                return
            }
        }

        var content = etContent.text.toString()
        if (chooseHashTagList.isNotEmpty()) {
            chooseHashTagList.forEach {
                if (content.isNotEmpty()) {
                    // Uses the same cut as the delete branch of updateContent: the last occurrence
                    // plus one adjacent space. For example, "hello #fun " becomes "hello " and is
                    // trimmed to "hello", while the tag itself is sent in tags.
                    val index = content.lastIndexOf(it.descr)
                    //替换的操作
                    content = StringBuilder(content).replace(
                        index - (if (index == 0) 0 else 1),
                        index + it.descr.length + (1 - (if (index == 0) 0 else 1)), ""
                    ).toString()
                }
            }
        }

        val entity = CacheLuxury(content = content.trim(),
            cacheCaption = photos.filter { it != photoPlaceHolder },
            tags = chooseHashTagList)

        showLoading()
        PostLuxuryService.postMoment(entity) {
            dismissLoading()
            // Only the result "yes" broadcasts UploadLuxuryEvent and closes the screen. Any other
            // result only hides the loading state and keeps the input.
            if (it == "yes") {

                EventBusHelper.post(UploadLuxuryEvent())
                finish()
            }
        }

    }


    private fun showCaptionDialog(index: Int) {
        val entity =
            PreviewCaptionEntity(
                captionWithPictureUrls = photos.filter { it != photoPlaceHolder }.toMutableList())
        PictureWithCaptionDialog(this, entity, index) {

        }.show()
    }

    inner class LuxuryItemPicturePagerAdapter :
        BaseDelegateMultiAdapter<LuxyCaptionWithPicture, BaseViewHolder>() {
        init {
            // 0 为添加按钮，1 为图片
            setMultiTypeDelegate(object : BaseMultiTypeDelegate<LuxyCaptionWithPicture>() {
                override fun getItemType(data: List<LuxyCaptionWithPicture>, position: Int): Int {
                    // Type 0 is the placeholder, shown with the add layout, and type 1 is a
                    // picture.
                    return if (data[position] == photoPlaceHolder) 0 else 1
                }
            })
            getMultiTypeDelegate()?.addItemType(0, R.layout.item_moment_album_add)
                ?.addItemType(1, R.layout.item_add_moment_photo)
        }

        override fun convert(holder: BaseViewHolder, item: LuxyCaptionWithPicture) {
            if (item == photoPlaceHolder) {
                // The placeholder's whole item opens the gallery.
                holder.itemView.click {
                    jumpAddPhoto()
                }
            } else {
                val imgUrl = item.path
                holder.getView<ImageView>(R.id.iv_pic)
                    .load(imgUrl, "option_normal")
            }

        }

        override fun getDefItemCount(): Int {
            // With six pictures the list holds 7 entries, so returning 6 hides the trailing
            // placeholder and stops further adding.
            if (photos.size > 6) {
                return 6
            }
            return super.getDefItemCount()
        }
    }


    /**
     * The assets chosen in the gallery. They are passed back to it as the preselection and
     * replaced by each result.
     */
    private var selectedAssetList = ArrayList<AssetEntity>()

    private fun jumpAddPhoto() {
        // After photo permission is granted, opens the gallery route for request code 10001 with
        // the current selection and a maximum of 6.
        PermissionHelper.requestByPhoto(this) {
            go(
                "/common/gallery",
                this,
                10001
            ) {
                withParcelableArrayList("selected_assets", selectedAssetList)
                withInt("max_selected_size", 6)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001) {
            if (resultCode == Activity.RESULT_OK) {
                val data = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
                // A missing or empty result leaves the current photos unchanged.
                if (data.isNullOrEmpty()) return
                // Holds the index of the first asset that was not selected before, or -1 if there
                // is none. For example, previous [A, B] and result [A, B, C] give 2, so the
                // caption dialog opens on C.
                var startDragSort = -1
                for ((index, assetEntity) in data.withIndex()) {
                    if (!selectedAssetList.contains(assetEntity)) {
                        startDragSort = index
                        break
                    }
                }
                selectedAssetList.clear()
                selectedAssetList.addAll(data)
                // Keeps the existing caption entry of any asset with a matching path and creates
                // new entries for the others. The list follows the gallery's order, and the
                // placeholder is added back at the end.
                val list = selectedAssetList.map { asset ->
                    photos.find {
                        it.path == asset.path
                    }?.run {
                        this
                    } ?: LuxyCaptionWithPicture(path = asset.path,
                        width = asset.width,
                        height = asset.height)
                }
                photos.clear()
                photos.addAll(list)
                photos.add(photoPlaceHolder)
                updateRecyclerView()
                setRightState()
                //选完之后直接弹窗
                showCaptionDialog(startDragSort)
            }
        }
    }

    private fun showBackDialog() {
        // Asks for confirmation when there is non-blank text, any picture or any chosen tag.
        // Otherwise the screen closes at once.
        if (etContent.text.trim().isNotEmpty() || (photoAdapter.data.size > 1 || chooseHashTagList.size > 0)) {

            CustomAlertDialog(
                this,
                content = string(com.ralrofen.common.R.string.companion_request_cancel_content),
                leftText = "CANCEL",
                rightText = "DISCARD",
                leftAction = {},
                rightAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        // The system back button goes through the same discard check as the toolbar back icon.
        showBackDialog()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val list = mutableListOf(etContent)
        // Passes etContent to hideInputWhenTouchOtherView before the normal dispatch.
        hideInputWhenTouchOtherView(ev, list)
        return super.dispatchTouchEvent(ev)
    }


}
