/*
 * Lets the user write or edit a help fund blog post with a title, a body that always carries the
 * help fund tag chip, and at most one photo, then send it to the server. initView wires the views,
 * loads any blog being edited from the intent, reads the tag list from a preference cache or the
 * API, and sets the Post button state. Every text or photo change goes back through checkBtn,
 * which enables Post only for valid and, when editing, changed content. Posting uploads a local
 * photo first when there is one and passes its attach id to uploadBlog, which creates or updates
 * the blog and closes the screen.
 */
package com.ralrofen.blog.helpfund

import com.alibaba.android.arouter.facade.annotation.Route
import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.ralrofen.blog.R
import com.ralrofen.blog.entity.CacheBlog
import com.ralrofen.blog.event.UploadBlogEvent
import com.ralrofen.blog.new_blog.BlogItemPicturePagerAdapter
import com.ralrofen.common.data.entity.BlogEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.clickable
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.view.nachos.NachoTextView
import com.ralrofen.common.widget.preview.AddPicturePreviewDialog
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
import java.io.File

@Route(path = "/blog/help_fund_add")
class HelpFundAddActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_add_help_fund
    private val rvPhotos: RecyclerView by bind(R.id.rv_photos)
    private var tvPost: TextView? = null
    private val etTitle: EditText by bind(R.id.et_title)
    private val etBody: NachoTextView by bind(R.id.et_body)
    private val tvNote: TextView by bind(R.id.tv_note)
    private val tvBodyCount: TextView by bind(R.id.tv_body_count)
    private val tvBodyCountTip: TextView by bind(R.id.tv_body_count_tip)
    private val photos = mutableListOf<String>()
    private val tagList = mutableListOf<TagEntity>()
    private var contestId: String = ""

    private val nsvRoot: NestedScrollView by bind(R.id.nsv_root)

    /**
     * Thirty spaces give the toolbar centre a blank but tappable title; tapping it scrolls the
     * page back to the top.
     */
    private val emptyTopTitle: String = CharArray(30) {' '}.run{ String(this)}

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showDiscard()
        }
           toolbar.center(emptyTopTitle).click {
            nsvRoot.scrollTo(0, 0)
        }

        tvPost = toolbar.right(string(com.ralrofen.common.R.string.post_upper))
        // With no contest_id extra this stays empty, and uploadBlog still sends it as an empty
        // value.
        contestId = intent.getStringExtra("contest_id") ?: ""

        // Order matters: initHelpFundView adds the tag chip before initEditBlog appends the edited
        // content, so the chip comes first; checkBtn runs last so the button reflects any loaded
        // edit data.
        initHelpFundView()
        initEditBlog()
        initPhotos()
        initTagData()
        initNote()
        checkBtn()
    }

    private fun initHelpFundView(){
        tvPost?.click {
            postBlog()
        }
        // The title must be 1 to 60 characters; each change re-evaluates the Post button.
        etTitle.wrapperContent(this, {
            minCount = TITLE_MIN_LENGTH
            maxCount = TITLE_MAX_LENGTH
        }, textChanged = {
            checkBtn()
            true
        })
        etBody.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                checkBtn()
                changeBodyCount()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                //noop
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
        etBody.run {
            // Limits the body to BODY_MAX_LENGTH characters and applies EmojiInputFilter to typed
            // input.
            filters = mutableListOf<InputFilter>(LengthInputFilter(BODY_MAX_LENGTH), EmojiInputFilter()).toTypedArray()
            setIncludeFontPadding(false)
            setIncludeFontPadding(false)
            setNachoValidator(null)
            enableEditChipOnTouch(true, true)
            disableEditChipOnTouch()
            // the help fund tag must always stay in the body
            setOnChipRemoveListener {
                addChip(HELP_FUND_TAG_NAME)
            }
            addChip(HELP_FUND_TAG_NAME)
            // Whenever either selection bound lands at 0, the cursor jumps to the end, so nothing
            // can be typed in front of the tag chip at the start.
            setOnSelectChangeListener { selStart, selEnd ->
                if (selStart == 0 || selEnd == 0) {
                    setSelection(this.text.length)
                }
            }
            fixScrollClash()
        }

        tvBodyCountTip.run {
            // Hiding is posted to run after the current setup pass, so the tip starts hidden even
            // if text changes during initView made changeBodyCount show it.
            post {
                gone()
            }
        }
    }

    private fun initTagData() {
        // The tag list is cached as JSON in preferences; the network is only asked when the cache
        // is the empty string, so a cached empty list is kept and no request is made.
        val blogTagListJson: String = SharedPreferenceUtil.get("key_blog_tag_list", "")
        if (blogTagListJson.isNotEmpty()) {
            val cacheList: List<TagEntity>? =
                JsonUtil.fromJson(blogTagListJson, object : TypeToken<ArrayList<TagEntity>>() {}.type)
            val list = cacheList ?: mutableListOf()
            if (list.isNotEmpty()) {
                tagList.addAll(list)
            }
        } else {
            showLoading()
            ApiService.api.getBlogTags()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = { list: List<TagEntity> ->
                    SharedPreferenceUtil.put("key_blog_tag_list", JsonUtil.toJson(list))
                    tagList.addAll(list)
                }, onComplete = {
                    dismissLoading()
                }))
        }
    }

    private var editBlogEntity: BlogEntity? = null
    private fun initEditBlog() {
        // Editing starts only when the edit_help_fund extra holds non-empty JSON; title and
        // content fall back to their pending variants when empty, and only the first picture is
        // shown.
        intent.getStringExtra("edit_help_fund")?.takeIf { it.isNotEmpty() }
            ?.let { JsonUtil.fromJson(it, BlogEntity::class.java) }?.also {
            editBlogEntity = it
            if (editBlogEntity != null) {
                if (editBlogEntity!!.picsInfo.isNotEmpty()) {
                    photos.add(editBlogEntity!!.picsInfo[0].url)
                }
                etTitle.setText(editBlogEntity!!.title.ifEmpty { editBlogEntity!!.titlePending })
                etBody.append(editBlogEntity!!.content.ifEmpty { editBlogEntity!!.contentPending })
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun changeBodyCount() {
        // One character is subtracted for the tag chip in rawText; for example a rawText of length
        // 51 shows 50/2000 and hides the minimum tip because 50 is not below 50.
        val textLength = etBody.rawText.length - MIN_BODY_COUNT_OFFSET
        tvBodyCountTip.setText(string(com.ralrofen.common.R.string.edit_profile_min_char_tip, BODY_MIN_LENGTH))
        tvBodyCountTip.visible(textLength < BODY_MIN_LENGTH)
        tvBodyCount.setText("$textLength/$BODY_MAX_LENGTH")
    }

    /**
     * Returns false when no blog is being edited, so for a new post it never blocks posting.
     * Images match when both first urls are equal or both lists are empty; text is compared
     * trimmed, with the tag removed from the body.
     */
    private fun checkIsSame(): Boolean {
        editBlogEntity ?: return false
        val imageSame = if (photos.isNotEmpty() && editBlogEntity!!.picsInfo.isNotEmpty()) {
            editBlogEntity!!.picsInfo[0].url == photos[0]
        } else {
            photos.isEmpty() && editBlogEntity!!.picsInfo.isEmpty()
        }

        val title = editBlogEntity!!.title.ifEmpty { editBlogEntity!!.titlePending }
        val body= editBlogEntity!!.content.ifEmpty { editBlogEntity!!.contentPending }
        if (etTitle.text.trim().toString() == title && etBody.rawText.replace(HELP_FUND_TAG_NAME, "").trim().toString() == body && imageSame)
            return true
        return false
    }

    private fun checkBtn() {
        var bodyEntry = false
        // Trimmed rawText minus the chip offset must reach 50; a body of 50 characters plus the
        // chip gives 51 - 1 = 50 and passes.
        if (etBody.rawText.trim().length - MIN_BODY_COUNT_OFFSET  >= BODY_MIN_LENGTH) {
            bodyEntry = true
        }
        // An edited blog can only be posted when it differs from what was loaded.
        val enable = if(editBlogEntity!=null){
            etTitle.text.trim().isNotEmpty()
                    && bodyEntry && !checkIsSame()
        }else{
            etTitle.text.trim().isNotEmpty()
                    && bodyEntry
        }
        if (enable) {
            tvPost?.apply {
                isEnabled = true
                setTextColor(color(com.ralrofen.common.R.color.text_theme))
            }

        } else {
            tvPost?.apply {
                isEnabled = false
                setTextColor(color(com.ralrofen.common.R.color.color_888888))
            }
        }
    }

    private var photoAdapter: BlogItemPicturePagerAdapter? = null
    private fun initPhotos() {
        // Deleting a photo also blanks the edited blog's first url and attach id, so checkIsSame
        // sees the change and postBlog sends no old attach id.
        photoAdapter = BlogItemPicturePagerAdapter(this, photos, onDelete = { item ->
                photos.remove(item)
                photoAdapter?.notifyDataSetChanged()
                if(editBlogEntity!=null && editBlogEntity!!.picsInfo.isNotEmpty()){
                    editBlogEntity!!.picsInfo[0].url = ""
                    editBlogEntity!!.picsInfo[0].attachId =""
                }
                checkBtn()
        }, onClick = { index, _ ->
            AddPicturePreviewDialog(this, photos, index).show()
        })
        rvPhotos.run {
            layoutManager = GridLayoutManager(this@HelpFundAddActivity, 3)
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
            adapter = photoAdapter
        }
    }

    private fun initNote() {
        with(tvNote) {
            movementMethod = LinkMovementMethod.getInstance()
        }
        val builder = SpannableStringBuilder().apply {
            append("Note: Photo will be reviewed within 24 hours and must be approved before they are visible to others.")
            append("\n")
            append("Photo that are lewd, offensive, nude, racist or feature children are prohibited. Any other photo that are prohibited by law, protected by copyright or that violate our ")
            // Only the service agreement label is clickable; it opens the agreement page in the
            // browser, which needs the LinkMovementMethod set above.
            clickable(
                string(com.ralrofen.common.R.string.label_service_agreement),
                false
            ) {
                jumpPhoneBrowser(
                    this@HelpFundAddActivity,
                    "https://www.app.example/" + string(com.ralrofen.common.R.string.serviceAgreement_url),
                    string(com.ralrofen.common.R.string.label_service_agreement)
                )
            }
            append(" are not allowed.")
        }
        tvNote.text = SpannedString(builder)
    }

    private fun postBlog() {
        // local photos that still exist on disk have to be uploaded first
        if (photos.any { !URLUtil.isNetworkUrl(it) && File(it).exists() }) {
            uploadPhoto()
        } else {
            val photoId = if (editBlogEntity?.picsInfo?.isNotEmpty() ?: false) {
                editBlogEntity!!.picsInfo[0].attachId
            } else ""
            uploadBlog(photoId)
        }
    }

    private fun uploadPhoto() {
        // Loading is shown here and stays up through uploadBlog, which only shows it itself when
        // called with an empty photo id.
        showLoading()
        // Compresses the photos into a multipart body; only the first returned attach id is used,
        // matching the single-photo limit. An upload error dismisses loading and shows the
        // message.
        CompressorPhoto().startByBody(this, photos) { builder ->
            ApiService.api.uploadFile(builder.build().parts)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this@HelpFundAddActivity, onSuccess = { files: List<PhotoEntity> ->
                    uploadBlog(files[0].attachId)
                }, onError = { error: ApiException ->
                    dismissLoading()
                    ToastUtils.textToast(error.message)
                }))
        }
    }

    fun uploadBlog(photoId: String) {
        // A non-empty id means uploadPhoto already showed the loading indicator.
        if(photoId.isEmpty()) {
            this.showLoading()
        }
        val params =  HashMap<String, String>()
        editBlogEntity?.apply {
            // The blog id is sent only when editing, which also picks updateBlog over postBlog
            // below.
            params["blog[blogId]"] = blogId
        }
        params["blog[title]"] = etTitle.text.trim().toString()
        // The tag text is stripped from the content; the tag is linked through its hashtag id
        // instead.
        params["blog[content]"] = etBody.rawText.replace(HELP_FUND_TAG_NAME, "").trim().toString()
        if(photoId.isNotEmpty()) {
            params["blog[attachId]"] = photoId
        }
        // The tag id is matched case-insensitively against the loaded tags; if tags have not
        // arrived yet, no hashtag id is sent.
        val tag = tagList.find { it.descr.equals(HELP_FUND_TAG_NAME, ignoreCase = true) }
        tag?.apply {
            params["blog[hashtagId]"] = id
        }

        params["blog[contestId]"] = this@HelpFundAddActivity.contestId

        val req = if (editBlogEntity == null) {
            ApiService.api.postBlog(params)
        } else ApiService.api.updateBlog(params)
        req.compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                dismissLoading()
                val cb = CacheBlog().apply {
                    // A finished upload is reported with state 2 and progress 100 to event
                    // listeners before the screen closes.
                    state=2
                    progress=100
                }
                EventBusHelper.post(UploadBlogEvent(cb))
                finish()
            }, onError = { error: ApiException ->
                dismissLoading()
                ToastUtils.textToast(error.message)
            }))

    }

    private fun showDiscard() {
        // A new post asks for confirmation when there is any title, any body besides the tag, or
        // any photo; an edit asks only when something changed.
        val showConfirm = if (editBlogEntity == null) {
                    etTitle.text.trim().isNotEmpty() ||
                        etBody.rawText.replace(HELP_FUND_TAG_NAME, "").trim().isNotEmpty() ||
                        photos.isNotEmpty()
        } else {
            !checkIsSame()
        }
        if (showConfirm) {
            // The first callback leaves the user on the screen; the second closes it and drops the
            // input.
            CustomAlertDialog.getDiscardDialog(
                this@HelpFundAddActivity,
                false,
                null, {

                }, {
                    finish()
                }).show()
        } else
            finish()
    }

    /**
     * Back goes through the same discard check as the toolbar back icon.
     */
    override fun onBackPressed() {
        showDiscard()
    }

    private fun handleResult(data: Intent?) {
        // A non-empty selection replaces all current photos in the order it was returned; an empty
        // or missing selection leaves them unchanged.
        val files = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
        if (files.isNullOrEmpty()) return
        photos.clear()
        files.forEach {
            photos.add(photos.size, it.path)
        }
        photoAdapter?.notifyDataSetChanged()
        checkBtn()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 10001 with RESULT_OK are handled.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            handleResult(data)
        }
    }

    companion object {
        /**
         * Limits for the photo count, title length and body length; MIN_BODY_COUNT_OFFSET is the
         * one character the tag chip adds to rawText.
         */
        const val PHOTO_MAX_SIZE = 1
        const val TITLE_MIN_LENGTH = 1
        const val TITLE_MAX_LENGTH = 60
        const val BODY_MIN_LENGTH = 50
        const val BODY_MAX_LENGTH = 2000
        const val HELP_FUND_TAG_NAME = "#HelpReward"
        const val MIN_BODY_COUNT_OFFSET = 1
    }
}
