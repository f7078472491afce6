/*
 * Screen where the user writes an idea, picks a topic from types fetched from the server,
 * optionally adds a web link and up to three photos, and submits it; tabbed lists below show the
 * user's ideas by status. Photos are kept as path strings in a list that ends with a placeholder
 * entry. The picker route and the SelectedMutablePhotoEvent it returns are matched by photo type
 * 900. On submit, uploadPhotoAndUpdate checks the link and uploads any files, then sendIdea posts
 * the idea and resets the form. The lists can open a reply box through openReply, and postComment
 * sends that comment.
 */
package com.ralrofen.module_center.idea

import com.alibaba.android.arouter.facade.annotation.Route
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ValuableIdeaTypes
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.isSpace
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.common.R as BaseR
import com.ralrofen.libs.R.font as FontR
import com.shizhefei.view.indicator.FixedIndicatorView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Reached through the router path below, as the photo browser and picker are reached by their own
 * paths further down.
 */
@Route(path = "/tabAppCenter/innovation_idea")
class ValuableIdeaActivity : BaseActivity() {

    companion object {
        /**
         * Caps input in edIdea through LengthInputFilter and is printed as the denominator of the
         * counter.
         */
        const val MAXIMUM_CHARS = 4000
        /**
         * The trimmed idea text must reach this length before checkSendEnable turns on the send
         * button.
         */
        const val MINIMUM_CHARS = 50
        const val MAX_SELECT_PHOTOS = 3
        /**
         * Tab titles, in the same order as the status argument 0, 1, 2 given to each list
         * fragment.
         */
        val typeNames = listOf("pending ideas", "approved ideas", "rejected ideas")
    }

    private val loadingView by bind<LinearLayout>(R.id.lnlLoading)
    private var softKeyBoardListener: SoftKeyBoardListener? = null
    private val ivBack by bind<View>(R.id.iv_back)
    private val daTopic by bind<DownArrowItem>(R.id.vi_topic)
    private val edIdea by bind<EditText>(R.id.ed_idea)
    private val editUrl by bind<EditText>(R.id.edit_url)
    private val urlTips by bind<TextView>(R.id.url_tips)
    private val topicTips by bind<TextView>(R.id.tv_topic_tips)
    private val tvCount by bind<TextView>(R.id.tv_count)
    private val tvCountTip by bind<TextView>(R.id.tv_count_tip)
    private val tvSend by bind<View>(R.id.tv_send)
    private val tvAttachments by bind<TextView>(R.id.tv_attachments)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    private val vpContent by bind<ViewPager2>(R.id.vpContent)
    private val indicatorView by bind<FixedIndicatorView>(R.id.indicatorView)
    private val clReply by bind<View>(R.id.cl_reply)
    private val ivAvatar by bind<ImageView>(R.id.iv_avatar)
    private val etComment by bind<EditText>(R.id.et_comment)
    private val tvPost by bind<TextView>(R.id.tv_post)
    private val scrollView by bind<NestedScrollView>(R.id.scrollView)
    private val ivTempView by bind<View>(R.id.ivTempView)
    private val ideaName by bind<TextView>(R.id.idea_name)
    private val llMain by bind<LinearLayoutCompat>(R.id.ll_main_layout)
    private val tvTop by bind<TextView>(R.id.tv_top)

    /**
     * Id of the idea being replied to; set by openReply and cleared after each postComment request
     * finishes, whatever the result.
     */
    private var replyId: String? = null

    // The last entry is always the "add photo" placeholder
    private val photos = mutableListOf("photo_placeHolder")
    private var onPostListener: ((String, String?) -> Unit)? = null

    /**
     * Lazy, so the adapter and its callbacks are built on first use in initView, when the views
     * exist.
     */
    private val photoAdapter by lazy {
        VIPhotosAdapter(MAX_SELECT_PHOTOS, true).apply {
            setAddItemClick { jumpAddPhoto() }
            // The preview list drops the trailing placeholder, and a negative position is clamped
            // to 0 before it is sent as the start index.
            setItemClick { pos ->
                val preList =
                    ArrayList(photos.subList(0, photos.lastIndex).map { PhotoEntity(truePath = it) })
                "/common/photoBrowser".go {
                    withString("photos", JsonUtil.toJson(preList))
                    withInt("index", if (pos < 0) 0 else pos)
                    withString("user_entity", JsonUtil.toJson(UserManager.instance.user))
                    withBoolean("is_preview", true)
                }
            }
            // Removes the entry at the same position from both the adapter and photos, then
            // recounts; photos.size - 1 excludes the placeholder, so two photos plus placeholder
            // shows 2 of 3.
            setDeleteClick { _, pos ->
                CustomAlertDialog(
                    mContext = this@ValuableIdeaActivity,
                    contentText = string(R.string.label_delete_photo_tip),
                    cancelText = string(BaseR.string.label_cancel),
                    confirmText = string(BaseR.string.label_yes), confirmListener = {
                        removeAt(pos)
                        photos.removeAt(pos)
                        tvAttachments.text =
                            string(R.string.str_attachments, photos.size - 1, MAX_SELECT_PHOTOS)
                    }).show()
            }
        }
    }

    private val fragments = mutableListOf<ValuableIdeaListFragment>()

    private var charsCount = 0

    private val typeList = mutableListOf<ValuableIdeaTypes>()
    /**
     * Index into typeList of the chosen topic; -1 means none is chosen, which keeps the send
     * button disabled and the topic tip visible.
     */
    private var selCommentType = -1

    override fun getLayoutId() = R.layout.activity_valuable_idea

    override fun initView() {
        registerEventBus()

        daTopic.setTitleFont(FontR.mm_hind_semi_bold)
        rvPhotos.apply {
            layoutManager = GridLayoutManager(this@ValuableIdeaActivity, 3)
            adapter = photoAdapter
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        }
        // One list of my ideas a review status (0 pending, 1 approved, 2 rejected), as the tabs name them.
        fragments.addAll(typeNames.indices.map { ValuableIdeaListFragment().apply { arguments = bundleOf("status" to it) } })
        vpContent.bindTitle2Indicator(indicatorView, typeNames, fragments, supportFragmentManager, lifecycle)
        // Posted so the scroll view has been laid out; the pager then gets the scroll view's full
        // height as its own.
        scrollView.post {
            vpContent.layoutParams = vpContent.layoutParams.apply {
                this.height = scrollView.height
            }
        }
        ideaName.text = UserManager.instance.user?.username?.uppercase() ?: ""
        editUrl.keepOriginTextSize(15f)
        initListener()
        initData()

        llMain.click { hiddenInputMethod(edIdea); edIdea.clearFocus() }
    }


    /**
     * Clears the text, shows the placeholder-only photo grid and 0 of 3, loads the avatar, then
     * fetches topic types with the loading view up.
     */
    private fun initData() {
        loadingView.visible(true)

        edIdea.setText("")
        photoAdapter.setList(photos)
        tvAttachments.text =
            string(R.string.str_attachments, photos.size - 1, MAX_SELECT_PHOTOS)
        ivAvatar.load(UserManager.instance.user?.avatar, "option_circle")
        getValueTypes()
    }

    /**
     * On success the topic list is replaced and the form revealed; on failure the error is shown
     * and the screen closes, since no topic could be chosen.
     */
    private fun getValueTypes() {
        ApiService.api.getValuableIdeaTypes().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                typeList.clear()
                typeList.addAll(it)
                edIdea.visible()
                loadingView.gone()
            }, {
                ToastUtils.textToast(it.message)
                edIdea.visible()
                loadingView.gone()
                finish()
            }))
    }

    /**
     * Counts trimmed characters. Zero or at least 50 uses the theme color and hides the warning; 1
     * to 49 turns it red and shows it. For 30 characters the counter reads "30/ 4000" with "30" in
     * red.
     */
    private fun updateEdIdeaLimitTextColor(contentStr: String) {
        val contentLength = contentStr.trim().length


        tvCountTip.visible(contentLength != 0 && contentLength < MINIMUM_CHARS)
        val color = color(if (contentLength != 0 && contentLength < MINIMUM_CHARS) {
            BaseR.color.warn_red_color
        } else {
            BaseR.color.text_theme
        })


        tvCount.buildSpannableString {
            addText(contentStr.trim().length.toString(), true) { textColor = color }


            addText("/ $MAXIMUM_CHARS", true)
        }
    }

    /**
     * Wires the idea, link and comment inputs, the send and post buttons and the keyboard
     * listeners; the idea and link watchers both end in checkSendEnable.
     */
    private fun initListener() {
        ivBack.click { onBackPressed() }

        tvTop.text = String(CharArray(30) { ' ' })
        tvTop.click {
            scrollView.scrollTo(0, 0)
        }
        daTopic.click { showChooseTopicDialog() }
        edIdea.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                charsCount = s?.toString()?.trim()?.length ?: 0
                s?.let { str ->
                    updateEdIdeaLimitTextColor(str.toString())
                }
                checkSendEnable()
            }
        })
        // Losing focus with fewer than 50 characters swaps in the alternate background. This
        // length is untrimmed, unlike the counter and send check.
        edIdea.setOnFocusChangeListener { _, hasFocus ->
            edIdea.setBackgroundResource(
                if (!hasFocus && edIdea.text.toString().length < MINIMUM_CHARS) {
                    BaseR.drawable.shape_edittext_not_state
                } else {
                    BaseR.drawable.bg_add_valuable_idea_bg
                }
            )
        }
        editUrl.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Warn only for a non-empty text that is not a web address
                urlTips.visible(s?.isEmpty() != true && !URLUtil.isNetworkUrl(s.toString()))

                checkSendEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        // Limits the idea text to 4000 characters and applies EmojiInputFilter to what is typed.
        edIdea.filters = arrayOf(LengthInputFilter(MAXIMUM_CHARS), EmojiInputFilter())
        edIdea.setOnTouchListener(SolveEditTextScrollClash(edIdea))
        tvSend.click {
            uploadPhotoAndUpdate()
        }

        etComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Post is enabled only for a non-blank comment, and its color follows that state.
                tvPost.isEnabled = !s.isNullOrBlank()
                if (tvPost.isEnabled) tvPost.setTextColor(color(BaseR.color.text_theme)) else tvPost.setTextColor(
                    color(BaseR.color.text_sub_theme)
                )
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })
        // Comments are capped at 500 characters and pass through EmojiInputFilter as well.
        etComment.filters = arrayOf(LengthInputFilter(500), EmojiInputFilter())
        tvPost.click {
            postComment()
        }
        registerKeyBoard()
        initSoftKeyBordListener()
    }

    /**
     * On API 27 and lower, the first callback also scrolls down by 150 dp; the two callbacks hide
     * and show ivTempView.
     */
    private fun initSoftKeyBordListener() {
        softKeyBoardListener =
            SoftKeyBoardListener(this, { _ ->
                if (Build.VERSION.SDK_INT <= 27) scrollView.scrollBy(0, 150.dp.toInt())
                ivTempView.gone()
            }, {
                ivTempView.visible()
            })

    }


    private fun checkSendEnable() {
        val url = editUrl.text.toString().trim()


        tvSend.isEnabled =
            edIdea.text.trim().length >= MINIMUM_CHARS && selCommentType >= 0 && (url.isEmpty() || URLUtil.isNetworkUrl(
                url
            ))
    }


    /**
     * Returns without a request if no reply is open or the text is null. The response is read as a
     * map, and its commentId is passed on as a string, which becomes "null" if the key is absent.
     */
    private fun postComment() {
        ApiService.api.postValuableIdeaComment(replyId ?: return, etComment.text?.toString() ?: return)
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                val commentId = (it as Map<*, *>)["commentId"]
                onPostListener?.invoke(etComment.text.toString(), "$commentId")
            }, finallyListener = {
                replyId = null
                onPostListener = null
            }))
    }

    /** Opens the comment box for idea [ideaId]; [onPost] hears the comment text and its id once sent. */
    fun openReply(ideaId: String, onPost: (String, String?) -> Unit) {
        replyId = ideaId
        onPostListener = { text, commentId ->
            onPost(text, commentId)
            etComment.text.clear()
            clReply.gone()
        }
        clReply.visible()
        etComment.requestFocus()
    }

    /**
     * Hides the reply panel and drops comment focus when the second keyboard callback fires.
     */
    private fun registerKeyBoard() {
        softKeyBoardListener = SoftKeyBoardListener(this, { }, {
            etComment.clearFocus()
            clReply.gone()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        softKeyBoardListener?.destroy()
    }

    /**
     * After permission is granted, asks the picker for no more photos than are still free.
     * photos.lastIndex equals the real photo count, so one photo leaves 3 - 1 = 2.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            val selectedSize = MAX_SELECT_PHOTOS - photos.lastIndex
            "/common/addPhoto".go {
                withBoolean("support_mutable", true)
                // This type is checked in onEvent, so only results from this request are added.
                withInt("photo_type", 900)
                withInt("max_selected_size", selectedSize)
                withBoolean("show_bottom_tip", false)
                withString(
                    "title", string(BaseR.string.label_no_best_add_photos)
                )
            }
        }
    }


    /**
     * Runs on the main thread, as it changes the photo list and the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photoType == 900) {
            // Paths already present are reported and skipped, and photos without a path are
            // ignored. Each new one goes in before the placeholder, so ["a", placeholder] plus "b"
            // becomes ["a", "b", placeholder].
            event.photos.forEach { photo ->
                if (photos.contains(photo.truePath)) {
                    ToastUtils.textToast(BaseR.string.moment_photo_has_exist)
                } else {
                    photo.truePath?.apply { photos.add(photos.lastIndex, this) }

                }
            }

            tvAttachments.text =
                string(R.string.str_attachments, photos.size - 1, MAX_SELECT_PHOTOS)
            photoAdapter.setList(photos)
        }
    }


    /**
     * Only entries that exist as files are uploaded, and the link is checked again before anything
     * is sent. With no files, the idea is posted straight away. Otherwise the files are compressed
     * and sent as multipart parts, and the returned entities go to sendIdea.
     */
    private fun uploadPhotoAndUpdate() {
        val selImg = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        val url = editUrl.text.toString().trim()
        if (!url.isSpace() && !URLUtil.isNetworkUrl(url)) {
            ToastUtils.textToast(BaseR.string.url_error)
            return
        }
        if (photos.isEmpty() || selImg.isEmpty()) {
            sendIdea(null)
        } else {
            showLoading()
            CompressorPhoto().startByBody(
                this,
                selImg
            ) { builder ->
                ApiService.api.uploadFile(builder.build().parts).compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            { sendIdea(it) },
                            {
                                // Upload failed: loading is closed and the message is shown, and
                                // no idea is posted.
                                dismissLoading()
                                ToastUtils.textToast(it.message)
                            }
                        )
                    )
            }
        }
    }


    /**
     * Loading is shown here only when there are no photos, because the upload path has already
     * shown it. Attachment ids are joined by commas, so [12, 15] gives "12,15" and no photos give
     * "".
     */
    private fun sendIdea(photoEntity: List<PhotoEntity>?) {
        val picIds = mutableListOf<Any?>()

        if (photoEntity.isNullOrEmpty()) {
            showLoading()
        } else {
            picIds.addAll(photoEntity.map { it.attachId })
        }

        // Returns before posting if the selected index does not point into typeList.
        val commentTypeId = typeList.getOrNull(selCommentType)?.id ?: return
        val content = edIdea.text.toString()
        val pictureIds = picIds.joinToString(",")
        val tipLink = editUrl.text.toString().trim()
        ApiService.api.postValuableIdea(
            commentTypeId,
            content,
            pictureIds,
            tipLink
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
            // After success the form is reset: no topic, empty text, and photos back to only the
            // placeholder.
            daTopic.setArrowTitle("")
            selCommentType = -1
            edIdea.text.clear()
            edIdea.clearFocus()
            photos.clear()
            photos.add("photo_placeHolder")
            photoAdapter.setList(photos)
            tvAttachments.text =
                string(R.string.str_attachments, photos.size - 1, MAX_SELECT_PHOTOS)

            showSuccessDialog()
        }, {
            ToastUtils.textToast(it.message)
        }, {
            // Runs after either outcome; it closes loading and reloads the first tab, the status-0
            // list.
            dismissLoading()
            fragments.getOrNull(0)?.refresh()
        }))
    }


    /**
     * The chosen index is stored as selCommentType, then send is rechecked and the tip updated.
     */
    private fun showChooseTopicDialog() {
        BottomSingleChooseDialog(
            this,
            typeList.mapNotNull { it.descr }.toMutableList(),
            selCommentType, "topic type"
        ) {
            typeList.getOrNull(it)?.descr?.also { choose ->
                daTopic.setArrowTitle(choose)
                selCommentType = it
                checkSendEnable()
                topicTips.visible(selCommentType < 0)
            }
        }.show()
        // A second, never shown dialog whose state decides the tip visibility
        val insBottom = BottomSingleChooseDialog(
            this,
            typeList.mapNotNull { it.descr }.toMutableList(),
            selCommentType, "topic type"
        ) {
            typeList.getOrNull(it)?.descr?.also { choose ->
                daTopic.setArrowTitle(choose)
                selCommentType = it
                checkSendEnable()
            }
        }
        // insBottom is never shown, so isShowing is false and the tip is visible exactly when no
        // topic is chosen.
        if (!insBottom.isShowing && selCommentType < 0) {
            topicTips.visible()
        } else {
            topicTips.gone()
        }
    }


    /**
     * Lets hideInputWhenTouchOtherView handle every touch, with the comment box and post button
     * passed in, then dispatches as usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        hideInputWhenTouchOtherView(ev, arrayListOf(etComment, tvPost))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Its single button closes the screen after a successful post.
     */
    private fun showSuccessDialog() {
        CustomAlertDialog(
            this,
            string(BaseR.string.feedback_success_title),
            string(BaseR.string.value_idea_post_success_tip),
            contentTextColorResId = BaseR.color.text_theme,
            confirmText = string(BaseR.string.label_continue).uppercase(),
            blurBackground = false,
            singleButton = true,
            confirmListener = {
                finish()
            }).show()
    }

    /**
     * Leaves at once when nothing is entered (no text, no topic, only the placeholder, no link);
     * otherwise asks before discarding.
     */
    override fun onBackPressed() {
        if (edIdea.text.trim().isEmpty() && selCommentType < 0 && photos.size <= 1 && editUrl.text.trim().isEmpty()) {
            finish()
        } else {
            showSaveDialog()
        }
    }

    private fun showSaveDialog() {
        CustomAlertDialog(
            this,
            contentText = "DISCARD YOUR CHANGES?",
            cancelText = "CANCEL",
            confirmText = "DISCARD",
            confirmListener = { finish() }).show()
    }

}
