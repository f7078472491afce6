/*
 * Collects a feedback form (name, subject, details, phone, an optional email and up to four
 * photos) and posts it to the feedback API. initBeforeSetContent reads the intent extras first.
 * initView then fills the account-dependent views, wires the field watchers, the photo grid and
 * the live support tab, and ends with initEmailField, which may turn on the email requirement.
 * Every field watcher re-runs check() to enable the send button. Sending goes through
 * uploadPhotos, which compresses and uploads the chosen photos before postFeedback submits the
 * form with the returned attachment ids. selectedAssetList is shared with the grid adapter, and
 * gallery results replace it in onActivityResult.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.FeedbackEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.widget.EmailAutoCompleteTextView
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryAdapter

/**
 * ARouter opens this screen by the path below. Callers pass key_open_from, key_feedback_email and
 * key_need_input_email as extras, and initBeforeSetContent reads them before the layout is built.
 */
@Route(path = "/user/AppExperienceFeedBackBonus")
class AppExperienceFeedBackBonusActivity : BaseActivity() {

    /**
     * True only when key_open_from equals RateUsDialog, ignoring case. It adds the subject prefix,
     * logs the rate-us success event and schedules the rate-us dialog again in onDestroy.
     */
    private var isFromRateUs: Boolean = false
    /**
     * Email sent with the feedback. postFeedback replaces it with the typed address when
     * needInputEmail is set, and uses the logged-in user's email when it stays null.
     */
    private var feedbackEmail: String? = null
    /**
     * When true, the name is no longer required, but a non-empty email that passes the pattern
     * check is. initEmailField also turns it on for guests.
     */
    private var needInputEmail: Boolean = false

    private val nameTv: EditText by bind(R.id.name)
    private val tvUserName: TextView by bind(R.id.tv_user_name)
    private val lyMain: ScrollView by bind(R.id.idMain)
    private val topic: TextView by bind(R.id.topic)
    private val phone: EditText by bind(R.id.phone)
    private val detail: EditText by bind(R.id.detail)
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val send: Button by bind(R.id.send)
    private val tips: TextView by bind(R.id.tips)
    private val titleText: TextView by bind(R.id.feedback_new_title)
    private val chooseTopic: ConstraintLayout by bind(R.id.choose_topic)
    private val contactTitle: TextView by bind(R.id.contact_title)
    private val tollPhone: TextView by bind(R.id.toll_phone)
    private val tollPhoneTwo: TextView by bind(R.id.toll_phone_second)
    private val tvAddPhotos: TextView by bind(R.id.tvAddPhotos)
    private val topicTitle: TextView by bind(R.id.topic_title)
    private val detailTitle: TextView by bind(R.id.detail_title)
    private val rootLayout: ConstraintLayout by bind(R.id.scrollView)

    //email
    private val tvEmailTitle: TextView by bind(R.id.email_title)
    private val etEmail: EmailAutoCompleteTextView by bind(R.id.et_email)
    private val emailTips: TextView by bind(R.id.email_tips)

    //live support
    private val liveSupportGroup: LinearLayout by bind(R.id.llLiveSupport)
    private val tvLiveSupport: TextView by bind(R.id.tvLiveSupport)

    /**
     * Backs the photo grid. It holds the real picks and, while fewer than four are chosen, one
     * AssetEntity at index 0 with path photo_placeHolder that renders the add tile. So while the
     * placeholder is present, the photo count is the size minus one.
     */
    private val selectedAssetList = arrayListOf<AssetEntity>()
    private val maxPhotoCount = 4
    lateinit var galleryAdapter: GalleryAdapter
    /**
     * Key into TypeConfig's typeFeedback list. The topic label shows its value, and postFeedback
     * sends that value as the subject.
     */
    var topicSubject: Long = 0
    private var openFrom: String? = null
    /**
     * Never reassigned here. When true, isValidEmail applies the Android email pattern; otherwise
     * any non-null text passes.
     */
    private var verifyEmail: Boolean = true

    override fun getLayoutId(): Int {
        return R.layout.activity_app_experience_feedback_bonus
    }

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        openFrom = intent.getStringExtra("key_open_from")
        isFromRateUs = openFrom?.equals("RateUsDialog", true) ?: false
        feedbackEmail = intent.getStringExtra("key_feedback_email")
        needInputEmail = intent.getBooleanExtra("key_need_input_email", false)
        topicSubject = intent.getLongExtra("key_need_input_email", 2048)
    }

    /**
     * Order matters here. Origin presets choose the topic first, and account state decides which
     * contact, name and title views show. Then the watchers, the photo grid, live support and the
     * email field are set up.
     */
    override fun initView() {
        // Screens opened from these routes preselect a fixed topic key, overwriting whatever
        // initBeforeSetContent read.
        when (openFrom) {
            "/sign/ForgotPassword" -> {
                topicSubject = 4
                topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
            }
            "/setting/payment_history_list" -> {
                topicSubject = 2
                topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
            }
        }

        // Any positive key gets its label, including a key that came from the intent.
        if (topicSubject > 0) {
            topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
        }
        toolbar.left(R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.feedback).uppercase()).click {
            lyMain.scrollTo(0, 0)
        }
        contactTitle.text = string(R.string.feedback_contact_vip_title, string(R.string.app_name))
        // Gold users see both toll numbers, and a non-gold user with a positive expiredDate sees
        // only the second one. In all other cases neither view is touched, so the layout's own
        // visibility applies.
        if (UserManager.getInstance().user?.isGold == true) {
            tollPhone.visible()
            tollPhoneTwo.visible()
        }
        if (UserManager.getInstance().user?.isGold == false
            && UserManager.getInstance().user?.expiredDate != null
            && UserManager.getInstance().user!!.expiredDate > 0
        ) {
            tollPhone.gone()
            tollPhoneTwo.visible()
        }
        // A known username fills and locks the name field; without one, the field stays editable.
        UserManager.getInstance().user?.username?.let {
            nameTv.setText(UserManager.getInstance().user?.username)
            tvUserName.text = UserManager.getInstance().user?.username
            nameTv.isEnabled = false
        } ?: run {
            nameTv.isEnabled = true
        }
        // Guests type their name into nameTv, while logged-in users see it as a read-only label.
        // The title text differs between the two.
        if (!UserManager.getInstance().isLogin) {
            nameTv.visible()
            tvUserName.gone()
            titleText.setText(R.string.feedback_is_highly_before_login)
        } else {
            nameTv.gone()
            tvUserName.visible()
            titleText.setText(R.string.feedback_is_highly)
            titleText.isAllCaps = true
        }
        chooseTopic.click {
            // Guests get a copy of the feedback topics that leaves out every entry whose value
            // contains the premium label, ignoring case; logged-in users get the full list. The
            // picked key updates topicSubject and the label, and the label's watcher then re-runs
            // check().
            val list: TypeEntityList =
                if (!UserManager.getInstance().isLogin)
                    TypeEntityList(
                        TypeConfig.getInstance().typeFeedback.isBinary,
                        TypeConfig.getInstance().typeFeedback.data.filter {
                            !it.value.contains(string(R.string.label_premium), true)
                        }
                    )
                else TypeConfig.getInstance().typeFeedback
            BottomSelectedDialog(
                this,
                list,
                topicSubject,
                false,
                1,
                title = string(R.string.feedback_subject_field_title),
                cancelListener = {},
                clickListener = {
                    topicSubject = it
                    topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
                }
            ).show()
        }
        // The counter starts at zero because the list holds only the placeholder at this point.
        tvAddPhotos.text = string(R.string.add_photo_0_4, 0)
        // This watcher, and the topic and detail watchers below, re-evaluate check() after every
        // edit so the send button follows the form's validity.
        nameTv.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                send.isEnabled = check()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
        topic.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                send.isEnabled = check()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
        detail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                send.isEnabled = check()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // Any scroll asks the live support tab to slide out. autoHideLiveSupport ignores the call
        // when the tab is already out.
        lyMain.setOnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
            autoHideLiveSupport(true)
        }
        // Posted so that tvLiveSupport has been measured. The tab starts shifted right by its
        // label width plus 10dp, which is the slid-out position that floatLiveSupportVis = true
        // describes.
        liveSupportGroup.post {
            liveSupportGroup.translationX = 10.dp.toFloat() + tvLiveSupport.width
        }
        send.isEnabled = check()
        // Empty details, and an empty email when one is required, each get a specific toast. Only
        // a form that passes check() starts the upload-then-post chain.
        send.click {
            val text = detail.text.toString()
            if (text.trim().isEmpty()) {
                ToastUtils.textToast(string(R.string.tip_feedback_description_empty))
                return@click
            }
            if(needInputEmail){
                val textEmail = etEmail.text.toString()
                if (textEmail.trim().isEmpty()) {
                    ToastUtils.textToast(string(R.string.tips_email_invalid))
                    return@click
                }
            }
            if (check()) {
                uploadPhotos()
            }
        }
        // Seeds the grid with only the add tile.
        selectedAssetList.clear()
        selectedAssetList.add(AssetEntity("photo_placeHolder"))
        galleryAdapter = GalleryAdapter(maxPhotoCount).also {
            it.setNewInstance(selectedAssetList)
            // Item taps open the gallery picker, and its results arrive in onActivityResult.
            it.setItemClick {
                jumpAddPhoto()
            }
            // If the placeholder is still there after the removal, only the count changes. If not
            // (the list was full at four), the add tile is reinserted at index 0. Example: with
            // four photos, deleting one leaves three; the placeholder is added, the size becomes
            // four and the counter shows 3. The counts read selectedAssetList, the list handed to
            // the adapter through setNewInstance.
            it.setDeleteClick { item ->
                it.remove(item)
                val photo_placeHolder = selectedAssetList.firstOrNull { item ->
                    item.path == "photo_placeHolder"
                }
                photo_placeHolder?.run {
                    tvAddPhotos.text =
                        string(R.string.add_photo_0_4, selectedAssetList.size - 1)
                } ?: run {
                    selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
                    galleryAdapter.notifyDataSetChanged()
                }
                tvAddPhotos.text = string(R.string.add_photo_0_4, selectedAssetList.size - 1)
            }
        }
        // Three columns with 10dp spacing.
        recycler.layoutManager = GridLayoutManager(this, 3)
        recycler.addGridItemDecoration(10.dp2Px(), 10.dp2Px(), true, auto = true)
        recycler.adapter = galleryAdapter
        detailTitle.text = getPan(string(R.string.feedback_detail_title))
        topicTitle.text = getPan(string(R.string.feedback_subject_field_title))
        // Tapping outside the inputs hides the keyboard.
        rootLayout.click {
            hiddenInputMethod()
        }
        tips.text = String.format(
            string(R.string.feedback_tip_receives),
            string(R.string.setting_about_copyRight_since)
        )
        initLiveSupport()
        initEmailField()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Puts the text on the clipboard as plain text with no label, then confirms with a long toast.
     */
    private fun copyText(copiedText: String) {
        val clipboardManager =
            getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        val clipData = android.content.ClipData.newPlainText(null, copiedText)
        clipboardManager.setPrimaryClip(clipData)
        Toast.makeText(
            this,
            "Copied",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * True means the tab is slid out to the right, as set in initView, not that it is fully
     * visible.
     */
    private var floatLiveSupportVis: Boolean = true
    /**
     * A tap calls this with false to slide the tab in (offset f1 to 0), and a scroll calls it with
     * true to slide it out (0 to f1); each move takes 500 ms. The flag flips before the animation
     * starts, so a repeated call in the same direction returns early instead of restarting it.
     */
    private fun autoHideLiveSupport(isHide: Boolean) {
        if ((isHide && floatLiveSupportVis)) {
            return
        }
        val f1 = (tvLiveSupport.width + 10.dp).toFloat()
        val keyFrames = if (!isHide) {
            floatLiveSupportVis = false
            Pair(f1, 0.toFloat())
        } else {
            if (floatLiveSupportVis) {
                return
            }
            floatLiveSupportVis = true
            Pair(
                0.toFloat(),
                f1
            )
        }
        val animator = ValueAnimator.ofFloat(keyFrames.first, keyFrames.second)
        animator.duration = 500
        animator.addUpdateListener {
            val translationX = it.animatedValue as Float
            liveSupportGroup.translationX = translationX
        }
        animator.start()
    }

    /**
     * True when the field has more lines than maxLines, meaning its text overflows the visible
     * lines.
     */
    private fun canScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    /**
     * The tab shows only when the new_live_support flag is on and a user is logged in. A tap while
     * the tab is out only slides it in. A tap while it is in opens live chat for gold users or
     * when free_live_support is on. Otherwise DateUtils.isTimestampWeekOld on expiredDate (0 when
     * null) chooses between the upgrade page and chat. Each branch logs its event first.
     */
    private fun initLiveSupport() {
        if (boolean_(R.bool.new_live_support) && UserManager.getInstance().isLogin) {
            liveSupportGroup.visible()
            liveSupportGroup.click {
                if (floatLiveSupportVis) {
                    autoHideLiveSupport(false)
                    return@click
                }
                if (UserManager.getInstance().user!!.isGold || boolean_(R.bool.free_live_support)) {
                    AnalysisHelper.logEvent("live_support_feedback_gold_click")
                    go("/liveChat/chatPage")
                } else {
                    if (
                        DateUtils.isTimestampWeekOld(
                            UserManager.getInstance().user?.expiredDate ?: 0
                        )
                    ) {
                        AnalysisHelper.logEvent("live_support_feedback_guest_click")
                        goUpgrade(source = "open_from_feedback")
                    } else {
                        AnalysisHelper.logEvent("live_support_feedback_gold_click")
                        go("/liveChat/chatPage")
                    }
                }
            }
        } else {
            liveSupportGroup.gone()
        }
    }

    /**
     * Removes non-placeholder paths whose files no longer exist from the given list, changing that
     * list, and reports whether any were removed. A list holding only the placeholder returns
     * false at once. Example: for [photo_placeHolder, a.jpg] with a.jpg gone from disk, the list
     * becomes [photo_placeHolder] and the result is true.
     */
    private fun isPathsNotFound(photos: MutableList<String>): Boolean {
        if (photos.contains("photo_placeHolder") && photos.size == 1) return false
        val notFoundPaths = photos.filter { it != "photo_placeHolder" && !FileUtils.isFileExists(it) }
        photos.removeAll(notFoundPaths)
        return notFoundPaths.isNotEmpty()
    }

    /**
     * Wraps the text in a SpannableStringBuilder without adding spans, so the titles display as
     * plain text.
     */
    private fun getPan(text: String): SpannableStringBuilder {
        return SpannableStringBuilder(text)
    }

    /**
     * Topic and details must not be blank. The name is required only when no email is asked for.
     * When an email is asked for, it must be non-empty and pass isValidEmail after trimming.
     */
    private fun check(): Boolean {
        if ((!needInputEmail && nameTv.text.isNullOrBlank())
            || topic.text.isNullOrBlank() || detail.text.isNullOrBlank()
        ) {
            return false
        }
        if (needInputEmail && (etEmail.text.isNullOrEmpty())) {
            return false
        }
        return !(needInputEmail && !isValidEmail(etEmail.text.toString().trim()))
    }

    /**
     * The list has more than one entry only when at least one real photo is chosen, because the
     * lone placeholder gives size one. Real paths are compressed and uploaded as multipart parts,
     * and the returned PhotoEntity list goes to postFeedback. An upload failure only dismisses the
     * loading indicator, so nothing is posted. With no photos, the feedback is posted straight
     * away.
     */
    private fun uploadPhotos() {
        showLoading()
        if (selectedAssetList.size > 1) {
            CompressorPhoto().startByBody(
                this,
                paths = selectedAssetList
                    .filter { it.path != "photo_placeHolder" }
                    .map { it.path }) {
                ApiService.api.uploadFile(it.build().parts).compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            success = {
                                postFeedback(it)
                            },
                            fail = {
                                dismissLoading()
                            })
                    )
            }
        } else {
            postFeedback(null)
        }
    }

    /**
     * The email comes from the field when one is required, else from the intent value, else from
     * the account. The name is the account username unless that is blank, in which case the typed
     * name is used. Attachment ids are joined by commas: ids 11 and 12 become "11,12", and a null
     * or empty list becomes an empty string.
     */
    private fun postFeedback(photoList: List<PhotoEntity>?) {
        if (needInputEmail) {
            feedbackEmail = etEmail.text.toString()
        }
        val email = feedbackEmail ?: UserManager.getInstance().user?.email
        val username = UserManager.getInstance().user?.username
        val name: String? = if (username.isNullOrBlank()) {
            nameTv.text.toString()
        } else {
            username
        }
        val attachIds = photoList?.run {
            val ids = StringBuilder()
            this.forEach {
                ids.append(it.attachId).append(",")
            }
            if (ids.isNotEmpty()) ids.removeSuffix(",").toString()
            else ""
        } ?: ""
        val s = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
        // Rate-us submissions get the [Android Comment] prefix in front of the topic value.
        val subject = if (isFromRateUs) "[Android Comment] $s" else s
        val param = HttpParam.valueOf(
            "email" to email,
            "username" to name,
            "subject" to subject,
            "content" to detail.text.toString(),
            "attachId" to attachIds,
            "phone" to phone.text.toString()
        )
        // On success, a dialog confirms and its Continue button closes the screen. On failure,
        // only a toast shows the error message, so the form stays filled for another try.
        ApiService.api.feedback(param).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(
                HttpResultSubscriber<FeedbackEntity>(
                    this,
                    success = {
                        if (isFromRateUs) {
                            // Visits from the rate-us dialog also log their event and tell
                            // RateUsDialog never to show again.
                            AnalysisHelper.logEvent("RateUs_PopUp_Android_Feedback_Success")
                            RateUsDialog.neverShow()
                        }
                        CustomAlertDialog(
                            context = this,
                            title = string(R.string.feedback_success_new_title),
                            content = string(R.string.feedback_success_new_content),
                            positive = string(R.string.Continue),
                            positiveColor = R.color.text_theme,
                            okClickListener = {
                                finish()
                            }
                        ).show()
                    },
                    fail = {
                        ToastUtils.textToast(it.message)
                    }
                ))
    }

    /**
     * Hides the keyboard before the screen closes, whether through the back arrow or the success
     * dialog.
     */
    override fun finish() {
        hiddenInputMethod()
        super.finish()
    }

    /**
     * Runs at teardown for every rate-us visit, whether or not feedback was sent, asking
     * RateUsDialog to show again after 20 days.
     */
    override fun onDestroy() {
        if (isFromRateUs) {
            RateUsDialog.showAfterXDays(20)
        }
        super.onDestroy()
    }

    /**
     * Photo permission is needed first. The gallery then opens for a result with request code
     * 10001, which onActivityResult matches. It receives the limit of four and the current real
     * picks, without the placeholder, so it can show them as already selected; select_type carries
     * a list holding 1.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(activity = this, granted = {
            go(
                "/common/gallery",
                this@AppExperienceFeedBackBonusActivity,
                10001
            ) {
                withBoolean("text_show", false)
                    .withBoolean("show_bottom_tip", false)
                    .withInt("max_selected_size", maxPhotoCount)
                    .withBoolean("review_show", false)
                    .withString(
                        "gallery_title",
                        string(
                            if (maxPhotoCount > 1) R.string.label_no_best_add_photos else R.string.label_no_best_add_photo
                        )
                    )
                    .withParcelableArrayList("selected_assets", selectedAssetList.filter {
                        it.path != "photo_placeHolder"
                    } as ArrayList<AssetEntity>)
                    .withIntegerArrayList("select_type", arrayListOf(1))
            }
        })
    }

    /**
     * An OK result with at least one asset replaces the whole selection; a cancel, a null list or
     * an empty list leaves the grid unchanged. The counter is set before the placeholder is added,
     * so it counts only real photos. Example: two picks give counter 2 and the list [placeholder,
     * a, b]; four picks get no placeholder, so the add tile disappears.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val selectedAssetList =
                data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (selectedAssetList.isNullOrEmpty()) return
            this.selectedAssetList.clear()
            this.selectedAssetList.addAll(selectedAssetList)
            tvAddPhotos.text = string(R.string.add_photo_0_4, this.selectedAssetList.size)
            if (this.selectedAssetList.size < 4) {
                this.selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
            }
            galleryAdapter.setList(this.selectedAssetList)
        }
    }

    /**
     * Guests always need an email. When it is needed, the email title, field and hint are shown,
     * the field re-runs check() on each edit, and its filters drop blank input and emoji.
     */
    private fun initEmailField() {
        if (!UserManager.getInstance().isLogin) {
            needInputEmail = true
        }
        if (needInputEmail) {
            tvEmailTitle.visible(true)
            etEmail.visible(true)
            emailTips.visible(true)
            tvEmailTitle.text = getPan(string(R.string.feedback_email_field_title))
            etEmail.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    send.isEnabled = check()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            })
            // Returning an empty string discards an inserted chunk that is all whitespace, such as
            // a typed space; returning null keeps it. A pasted "a b" is not blank and passes.
            val charFilter = InputFilter { source, start, end, dest, dstart, dend ->
                if (source.isBlank()) {
                    ""
                } else {
                    null
                }
            } // 阻止输入空格
            etEmail.setFilters(arrayOf(charFilter, EmojiInputFilter()))
        }
    }

    // 邮箱格式过滤
    private fun isValidEmail(target: CharSequence?): Boolean {
        // Null fails. Otherwise the whole text must match Android's Patterns.EMAIL_ADDRESS, unless
        // verifyEmail is off.
        return if (target == null) {
            false
        } else {
            if (verifyEmail) android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
            else true
        }
    }

}
