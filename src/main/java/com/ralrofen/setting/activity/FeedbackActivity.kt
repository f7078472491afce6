/*
 * Collects a feedback report (topic, description, name or email, phone number with country code
 * and up to four photos) and posts it to the server. Intent extras read in initBeforeSetContent
 * set the preset topic, whether an email field is required and whether the Rate Us prefix and
 * follow-up apply. initView then shapes the form by login and gold status and wires the listeners,
 * and every text watcher reruns check() to enable Send. Send calls uploadPhotos, which compresses
 * and uploads the picked images first and passes their attach ids to postFeedback. The activity
 * registers with EventBus in initView and unregisters in onDestroy to receive the chosen phone
 * code.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.util.Patterns
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.IntentUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.widget.EmailAutoCompleteTextView
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.GalleryAdapter
import com.ralrofen.setting.dialog.AiAnswerDialog
import com.ralrofen.common.R as CommonR

import java.util.Locale

import kotlin.time.Duration.Companion.hours

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/setting/feedback")
class FeedbackActivity : BaseActivity() {
    /**
     * Tapping this view opens "/common/phoneNumber"; tvCode shows the resulting code, which
     * postFeedback prefixes to the phone number.
     */
    private val vCode: View by bind(R.id.vCode)
    private val tvCode by bind<TextView>(R.id.tvCode)

    private val nameTv by bind<EditText>(R.id.name)
    private val nameTitle    by bind<TextView>(R.id.name_title)
    private val emailTitle by bind<TextView>(R.id.tv_email_title)
    private val tvUserName by bind<TextView> (R.id.tv_user_name)
    private val lyMain by bind<ScrollView>(R.id.idMain)
    val topic by bind<TextView>(R.id.topic)
    private val phone by bind<EditText>(R.id.etPhoneNumber)
    val detail by bind<EditText>(R.id.detail)
    private val recycler by bind<RecyclerView>(R.id.recycler)
    private val send by bind<Button>(R.id.send)
    private val tips by bind<TextView>(R.id.tips)
    private val feedbackNewTitle by bind<TextView>(R.id.feedback_new_title)
    private val chooseTopic by bind<androidx.constraintlayout.widget.ConstraintLayout>(R.id.choose_topic)
    private val contactTitle by bind<TextView>(R.id.contact_title)

    /**
     * The two numbers are shown by gold or expiry status in initView, and tapping one opens the
     * dialer through cellPhoto.
     */
    private val tollPhone by bind<TextView>(R.id.toll_phone)
    private val tollPhoneTwo by bind<TextView>(R.id.toll_phone_second)

    val tvAddPhotos by bind<TextView>(R.id.tvAddPhotos)
    /**
     * Assigned in initView before any click can reach it; onActivityResult and the delete handler
     * depend on it being set.
     */
    lateinit var galleryAdapter: GalleryAdapter
    private val topicTitle by bind<TextView>(R.id.topic_title)
    private val detailTitle by bind<TextView>(R.id.detail_title)
    private val rootLayout by bind<androidx.constraintlayout.widget.ConstraintLayout>(R.id.scrollView)
    private val tvEmailTitle by bind<TextView>(R.id.email_title)
    private val etEmail by bind<EmailAutoCompleteTextView>(R.id.et_email)
    private val emailTips by bind<TextView>(R.id.email_tips)

    /**App内打开的来源 */
    private var openFrom: String? = null

    /**App内打开的来源是否来源Rate Us*/
    private var isFromRateUs = false

    /**是否需要传email地址*/
    private var needInputEmail = false

    /**反馈接收的email地址*/
    private var feedbackEmail: String? = null

    /**是否包含developer*/
    private var containDeveloper = false

    /**默认打开的topic*/
    var topicSubject = 0L

    /**
     * Floating live support tab, slid sideways by translationX; autoHideLiveSupport animates it
     * between 0 and the label width plus 10dp.
     */
    private val liveSupportGroup by bind<LinearLayout>(R.id.llLiveSupport)
    private val tvLiveSupport by bind<TextView>(R.id.tvLiveSupport)

    private val tvLoginTips by bind<TextView>(R.id.tv_login_tips)

    private  val currentEmail by bind<TextView>(R.id.tv_email_address)

    private val groupLoading by bind<Group>(R.id.group_loading)

    private val tvReadAnswer by bind<TextView>(R.id.tv_read_answer)

    /**
     * Shared by the grid adapter, the gallery result, uploadPhotos and showBackDialog; an entry
     * with path "photo_placeHolder" stands for the add tile and is filtered out wherever real
     * photos are needed.
     */
    val selectedAssetList = ArrayList<AssetEntity>()

    /**
     * Passed to the adapter and to the gallery picker; onActivityResult compares against 4
     * directly, so both must be changed together.
     */
    val maxPhotoCount = 4

    //是否需要校验邮箱格式
    private var verifyEmail = true

    //live support浮窗是否处于收起状态
    private var floatLiveSupportVis = true

    /**
     * Read from the extra "key_is_show_email_verify" (default true); when false,
     * showEmailVerifyDialog never shows its prompt.
     */
    private var showEmailVerify = true

    //上一次回答
    private var lastAnswer = ""

    //上一次提问的问题
    private var lastQuestion = ""

    /**
     * Reads the launch extras before the layout is set, so initView can rely on them; topicSubject
     * 0 means no topic chosen.
     */
    override fun getLayoutId() = R.layout.activity_feedback

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        openFrom = intent.getStringExtra("key_open_from")
        // The source match ignores case, so "rateusdialog" also sets the Rate Us flag that adds
        // the subject prefix and the follow-up scheduling in onDestroy.
        isFromRateUs = openFrom != null && openFrom.equals("RateUsDialog", true)
        feedbackEmail = intent.getStringExtra("key_feedback_email")
        needInputEmail = intent.getBooleanExtra("key_need_input_email", false)
        containDeveloper = intent.getBooleanExtra("key_contain_developer", false)
        showEmailVerify = intent.getBooleanExtra("key_is_show_email_verify", true)
        topicSubject = intent.getLongExtra("key_default_topic", 0)
    }

    override fun initView() {
        // Paired with the unregister in onDestroy; while registered, onPhoneCodeChoice receives
        // the picked country code.
        EventBusHelper.register(this)

        // Known source routes preset the topic key and its label; the payment history route also
        // swaps the description hint for the receipt prompt.
        when (openFrom) {
            "/sign/ForgotPassword" -> {
                topicSubject = 4
                topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
                tvLoginTips.visible(false)
            }

            "/user/verifyEmail" -> {
                topicSubject = 8
                topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
                tvLoginTips.visible(false)
            }

            "/setting/payment_history_list" -> {
                topicSubject = 2
                topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
                detail.hint = string(R.string.provide_payment_receipt)
            }

            else -> tvLoginTips.visible(false)
        }

        // Runs after the route presets, so containDeveloper overrides any topic those branches or
        // the "key_default_topic" extra chose.
        if (containDeveloper) {
            topicSubject = 4096
            topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
        }
        // Covers a topic that came only from the "key_default_topic" extra, whose label the
        // branches above did not set.
        if (topicSubject > 0) {
            topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
        }
        // Routes the toolbar back icon through showBackDialog, the same path as onBackPressed.
        toolbar.left(CommonR.drawable.icon_back)
            .click {
                showBackDialog()
            }
        toolbar.center(string(CommonR.string.feedback).uppercase(Locale.ROOT))
            .click { lyMain.scrollTo(0, 0) }

        contactTitle.text = string(
            CommonR.string.feedback_contact_vip_title,
            string(CommonR.string.app_name)
        )


        // Gold users see both numbers; a non-gold user with a positive expiredDate sees only the
        // second. When logged out the user is null, so neither branch runs and the layout defaults
        // stay.
        if (UserManager.getInstance().user?.isGold() == true) {
            tollPhone.visible()
            tollPhoneTwo.visible()
            contactTitle.visible()
        }
        if (UserManager.getInstance().user?.isGold() == false &&
            UserManager.getInstance().user?.expiredDate != null &&
            UserManager.getInstance().user!!.expiredDate > 0
        ) {
            tollPhone.gone()
            tollPhoneTwo.visible()
            contactTitle.visible()
        }
        tollPhone.click {
            // Removes the "(Toll-Free)" label from the display string so only the number reaches
            // the dial intent.
            val realPhone = string(CommonR.string.feedback_contact_vip_phone_nub_free)
                .replace("(Toll-Free)", "").trim()
            cellPhoto(realPhone.toString())
        }
        tollPhoneTwo.click {
            val replacePhone = string(CommonR.string.feedback_contact_vip_phone_nub)
            cellPhoto(replacePhone)
        }
        // An existing username fills the name field and locks it; postFeedback sends that
        // username, not the field text.
        if (!UserManager.getInstance().user?.username.isNullOrBlank()) {
            nameTv.setText(UserManager.getInstance().user?.username)
            tvUserName.text = UserManager.getInstance().user?.username
            nameTv.isEnabled = false
        } else {
            nameTv.isEnabled = true
        }
        if( UserManager.getInstance().user?.email != null){
            currentEmail.text = UserManager.getInstance().user?.email
        }
        // Logged-out users get the name field and no account email; initEmailField later forces
        // needInputEmail for them, adding the required email field.
        if (!UserManager.getInstance().isLogin()) {
            nameTv.visible()
            nameTitle.visible()
            tvUserName.gone()
            emailTitle.gone()
            currentEmail.gone()
            tvLoginTips.visible(false)
            feedbackNewTitle.setText(CommonR.string.feedback_is_highly_before_login)
            feedbackNewTitle.setGravity(Gravity.START)
        } else {
            if (UserManager.getInstance().user?.username.isNullOrBlank()) {
                nameTv.visible()
                nameTitle.visible()
            } else {
                nameTv.gone()
                nameTitle.gone()
            }
            tvUserName.gone()
            emailTitle.visible()
            currentEmail.visible()
            tvLoginTips.gone()
            feedbackNewTitle.setText(CommonR.string.feedback_is_highly)
            feedbackNewTitle.setAllCaps(true)
        }
        chooseTopic.click {
           // Builds the topic list: logged-out users lose entries whose label contains the premium
           // label (ignoring case), key 4096 is removed unless containDeveloper is set, and key
           // 5096 is removed in every case.
           var typeList = if (!UserManager.getInstance().isLogin()) {
                TypeEntityList(
                    TypeConfig.getInstance().typeFeedback.isBinary,
                    TypeConfig.getInstance().typeFeedback.data.filter {
                        !it.value.contains(string(CommonR.string.label_premium), true)
                    }
                )
            } else {
                TypeConfig.getInstance().typeFeedback
            }
           if(!containDeveloper){
                typeList = TypeEntityList(
                    TypeConfig.getInstance().typeFeedback.isBinary,
                    typeList.data.filter { it.key != 4096L }
                )
            }
           val typeListTree = TypeEntityList(
                    TypeConfig.getInstance().typeFeedback.isBinary,
                    typeList.data.filter { it.key != 5096L }
                )
            val dialog = BottomSelectedDialog(
                this,
                typeListTree,
                topicSubject,
                false,
                1,
                "",
                string(CommonR.string.feedback_topic_title),
                {},
                {
                    // The selection callback stores the key, shows its label (which fires the
                    // topic watcher and rechecks Send) and picks the hint: keys 1 and 2 get the
                    // receipt prompt, all others the default detail tip.
                    topicSubject = it
                    topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
                    if (it == 1L || it == 2L) {
                        detail.hint = string(R.string.provide_payment_receipt)
                    } else {
                        detail.hint = string(CommonR.string.feedback_detail_tip_new)
                    }
                }
            )
            dialog.show()
        }

        // The counter shows real photos only; it is later updated by the delete handler and
        // onActivityResult.
        tvAddPhotos.text = string(CommonR.string.add_photo_0_4, 0)
        // Watchers on name, topic and detail, plus the email one in initEmailField, keep Send
        // enabled only while check() holds.
        nameTv.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                send.isEnabled = this@FeedbackActivity.check()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        topic.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                send.isEnabled = this@FeedbackActivity.check()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        detail.setOnTouchListener(SolveEditTextScrollClash(detail))
        detail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                send.isEnabled = this@FeedbackActivity.check()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })


        // Any scroll of the form asks to collapse the live support tab; autoHideLiveSupport
        // returns at once when it is already collapsed.
        lyMain.setOnScrollChangeListener { _, _, _, _, _ ->
            autoHideLiveSupport(true)
        }
        // Posted so the label has been measured; before layout its width would be 0 and the offset
        // would only be 10dp.
        liveSupportGroup.post { liveSupportGroup.translationX = (tvLiveSupport.width + 10.dp).toFloat() }

        // Runs before initEmailField, so until a watcher fires this value reflects needInputEmail
        // as given by the intent extra.
        send.isEnabled = check()
        send.click {
            // A blank description and an empty required email get their own toasts; the final
            // check() still blocks an invalid email or a missing name or topic without a message.
            val st = detail.text.trim()
            if (st.isNotEmpty()) {
                if (needInputEmail) {
                    val email = etEmail.text.trim()
                    if (email.isEmpty()) {
                        ToastUtils.textToast(string(CommonR.string.tips_email_invalid))
                        return@click
                    }
                }
                if (check()) {
                    uploadPhotos()
                }
            } else {
                ToastUtils.textToast(string(CommonR.string.tip_feedback_description_empty))
            }
        }
        // The selection starts as just the add tile, so the grid shows one cell and the counter
        // reads 0.
        selectedAssetList.clear()
        selectedAssetList.add(AssetEntity("photo_placeHolder"))
        galleryAdapter = GalleryAdapter(maxPhotoCount).apply {
            setNewInstance(selectedAssetList)
            setItemClick { jumpAddPhoto() }
            // If the placeholder is still present after removal, the counter is the list size
            // minus one. If the list was full (4 photos, no placeholder), the placeholder is put
            // back at index 0: deleting one of 4 leaves 3 photos plus the tile, size 4, counter 3.
            setDeleteClick { entity ->
                remove(entity)
                val hasPlaceHolder = selectedAssetList.any { it.path == "photo_placeHolder" }
                if (hasPlaceHolder) {
                    tvAddPhotos.text = string(CommonR.string.add_photo_0_4, selectedAssetList.size - 1)
                } else {
                    selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
                    galleryAdapter.notifyDataSetChanged()
                }
                tvAddPhotos.text = string(CommonR.string.add_photo_0_4, selectedAssetList.size - 1)
            }
        }

        // Three columns with 10dp spacing, including the outer edges.
        recycler.layoutManager = GridLayoutManager(this, 3)
        recycler.addGridItemDecoration(10.dp2Px(), 10.dp2Px(), parentEdge = true, center = true)
        recycler.adapter = galleryAdapter

        // getPan only wraps the text in a SpannableStringBuilder and adds no span, so these titles
        // show the plain strings.
        detailTitle.text = getPan(string(CommonR.string.feedback_detail_title))
        topicTitle.text = getPan(string(CommonR.string.feedback_topic_field_title))
        rootLayout.click {
            hiddenInputMethod()
        }

        // The second part is a clickable span in the theme color that opens the login page.
        tvLoginTips.buildSpannableString {
            addText(string(R.string.more_information), true)
            addText(string(R.string.more_information_login) + ".", true) {
                config(color(CommonR.color.text_theme), true, false) {
                    go("/sign/login")
                }
            }
        }
        tips.text = String.format(
            string(CommonR.string.feedback_tip_receives),
            string(CommonR.string.setting_about_copyRight_since)
        )

        // When the description loses focus (dispatchTouchEvent clears it on any touch), a
        // non-empty question that differs from the last one asked is sent for an AI answer, so the
        // same text is never requested twice in a row.
        detail.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                tvReadAnswer.gone()
                if (detail.text.toString().isNotEmpty() && detail.text.toString() != lastQuestion) {
                    getAiAnswer(detail.text.toString())
                }
            }
        }

        // Reopens the stored answer without a new request; closing through the dialog's callback
        // finishes the activity, just like the first showing.
        tvReadAnswer.click {
            if (lastAnswer.isNotEmpty()) {
                AiAnswerDialog(this, lastAnswer) {
                    this.finish()
                }.show()
            }
        }


        //vCode 点击 + 号周围事件
        vCode.click { go("/common/phoneNumber") }
        // Starts from the locale's phone code; onPhoneCodeChoice replaces it when a code is picked
        // on the phone number page.
        tvCode.text = "+" + PhoneCodeUtils.getInstance().localePhoneCodeBean.code
        initLiveSupport()
        initEmailField()
        // Runs last, after the form is wired; it returns at once for logged-out users.
        showEmailVerifyDialog()
    }

    /**
     * Loading spinner on, answer link hidden until a result arrives; lastQuestion is stored before
     * the request, so a failed request is not retried for unchanged text.
     */
    private fun getAiAnswer(question: String) {
        groupLoading.visible()
        tvReadAnswer.gone()
        lastQuestion = question
        ApiService.getApi().getAiAnswer(question).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, onNext = {
                    if (it.answer.isNotEmpty()) {
                        // Only a non-empty answer is kept and shown; an empty one leaves the
                        // earlier lastAnswer and keeps the link hidden.
                        lastAnswer = it.answer
                        tvReadAnswer.visible()
                        AiAnswerDialog(this, it.answer) {
                            this.finish()
                        }.show()
                    }
                }, onLocalError = {
                    ToastUtils.textToast(it.message)
                }, onEnd = { groupLoading.gone() })
            )
    }

    /**电话直接出拨打电话页面*/
    private fun cellPhoto(phone: String) {
        // Builds a dial intent, so the number opens in the dialer and the user must place the
        // call.
        val intent = IntentUtils.getDialIntent(phone)
        startActivity(intent)
    }

    /**
     * Shown only to a logged-in user whose email is unverified when showEmailVerify is true, and
     * at most once a day after "Maybe later". Example: dismissed at time T, reopened at T+23h it
     * stays hidden; at T+25h it shows again.
     */
    private fun showEmailVerifyDialog() {
        val user = UserManager.getInstance().user ?: return
        // The key includes userId, so each account on the device has its own dismissal time.
        val SPKey = "FEED_BACK_EMAIL_VERIFY_TIP_" + user.userId
        val isEmailVerify = user.emailVerified()
        val now = System.currentTimeMillis()
        val lastTime = SharedPreferenceUtil.get(SPKey, 0L)
        if ((lastTime <= now - 24.hours.inWholeMilliseconds || lastTime == 0L)
            && !isEmailVerify && showEmailVerify
        ) {
            // The dialog cannot be cancelled, so the user must pick one button; "Verify now"
            // stores no time, so the prompt returns on the next visit if the email is still
            // unverified.
            CustomAlertDialog(
                this,
                message = string(R.string.label_feedback_verify_email),
                okBtn = string(CommonR.string.verify_now),
                cancelBtn = string(CommonR.string.label_maybe_later),
                cancelable = false,
                okListener = {
                    go("/user/verifyEmail") {
                        withBoolean("need_send_code", true)
                    }
                },
                cancelListener = {
                    SharedPreferenceUtil.put(SPKey, System.currentTimeMillis())
                }
            ).show()
        }
    }

    /**
     * Slides the tab in (isHide false) or out (isHide true) over 500 ms. Example: with an 80px
     * label and 10dp at 3x density, hiding animates translationX from 0 to 110px. Hiding an
     * already hidden tab does nothing.
     */
    private fun autoHideLiveSupport(isHide: Boolean) {
        if (isHide && floatLiveSupportVis) {
            return
        }
        // The flag changes before the animation starts, so a second call during the 500 ms follows
        // the new state rather than the one on screen.
        val range = if (!isHide) {
            floatLiveSupportVis = false
            Pair((tvLiveSupport.width + 10.dp).toFloat(), 0f)
        } else {
            if (floatLiveSupportVis) {
                return
            } else {
                floatLiveSupportVis = true
                Pair(0f, (tvLiveSupport.width + 10.dp).toFloat())
            }
        }
        ValueAnimator.ofFloat(range.first, range.second).apply {
            duration = 500
            addUpdateListener { valueAnimator ->
                val value = valueAnimator.animatedValue as Float//获得当前动画的进度值
                liveSupportGroup.translationX = value
            }
        }.start()
    }

    /**
     * The tab appears only when the new_live_support flag is on and the user is logged in, which
     * is why user!! is used in the click.
     */
    private fun initLiveSupport() {
        if (boolean_(CommonR.bool.new_live_support) && UserManager.getInstance().isLogin()) {
            liveSupportGroup.visible()
            liveSupportGroup.click {
                // A tap on a collapsed tab only expands it; a later tap on the expanded tab acts
                // on it.
                if (floatLiveSupportVis) {
                    autoHideLiveSupport(false)
                    return@click
                }
                UserManager.getInstance().user!!.run {
                    // Non-gold users, unless free_live_support is on, get the live support dialog
                    // instead of the chat when DateUtils.isTimestampWeekOld is true for their
                    // expiredDate (0 when null).
                    if (!isGold() && !boolean_(CommonR.bool.free_live_support)) {
                        if (DateUtils.isTimestampWeekOld(UserManager.getInstance().user?.expiredDate ?: 0L)) {
                            AnalysisHelper.logEvent("live_support_feedback_guest_click")
                            showDialog()
                            return@click
                        }
                    }
                    go("/liveChat/chatPage")
                    AnalysisHelper.logEvent("live_support_feedback_gold_click")
                }
            }
        } else {
            liveSupportGroup.gone()
        }
    }

    private fun getPan(text: String): SpannableStringBuilder {
        return SpannableStringBuilder(text)
    }

    private fun check() =
        (needInputEmail || nameTv.text?.isNotBlank() == true)
                && topic.text?.isNotBlank() == true
                && detail.text?.isNotBlank() == true &&
                (!needInputEmail || etEmail.text?.isNotEmpty() == true) &&
                (!needInputEmail || isValidEmail(etEmail.text.toString().trim()))

    /**
     * A size above 1 means at least one real photo, because the placeholder is present whenever
     * fewer than four are picked. Photos are compressed, uploaded, and the returned entities go to
     * postFeedback; the second callback only turns the loading state off.
     */
    private fun uploadPhotos() {
        showLoading()
        if (selectedAssetList.size > 1) {
            CompressorPhoto().startByBody(this, selectedAssetList.filter { it.path != "photo_placeHolder" }
                .map { it.path })
            {
                val file = it.build().parts
                ApiService.getApi().uploadFile(file)
                    .compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            { photos -> postFeedback(photos) },
                            { showLoading(false) }
                        )
                    )
            }
        } else {
            postFeedback(null)
        }
    }

    /**
     * Email comes from the typed field when required, else from the "key_feedback_email" extra,
     * else from the account; the username comes from the account when non-blank, else from the
     * name field.
     */
    fun postFeedback(photoEntityList: List<PhotoEntity>?) {
        if (needInputEmail) {
            feedbackEmail = etEmail.text.toString()
        }
        val email = feedbackEmail ?: UserManager.getInstance().user?.email
        val username =
            UserManager.getInstance().user?.username?.takeIf { it.isNotBlank() } ?: nameTv.text.toString()
        val builder = StringBuilder()
        // Attach ids are joined with commas and the trailing one removed: ids 11 and 12 give
        // "11,12"; no photos give "".
        photoEntityList?.forEach { builder.append(it.attachId).append(",") }
        val attachId = if (builder.isNotEmpty()) {
            builder.removeSuffix(",").toString()
        } else {
            ""
        }
        val subject = TypeConfig.getInstance().typeFeedback.getValueByKey(topicSubject)
        // Feedback started from Rate Us gets the "[Android Comment] " prefix on its subject.
        val subjectFinal = if(isFromRateUs){
            "[Android Comment] $subject"
        }else{
            subject
        }

        // The phone is always sent as code, space and number, so an empty number still sends e.g.
        // "+44 ".
        val param = HttpParam.valueOf(
            "email" to email,
            "username" to username,
            "subject" to subjectFinal,
            "content" to detail.text.toString(),
            "attachId" to attachId,
            "phone" to tvCode.text.toString() + " " + phone.text.toString()
        )
        ApiService.getApi().feedback(param)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, onNext = {
                if (isFromRateUs) {
                    AnalysisHelper.logEvent("RateUs_PopUp_Android_Feedback_Success")
                    RateUsDialog.neverShow()
                }
                CustomAlertDialog(
                    this,
                    title = string(CommonR.string.feedback_success_new_title),
                    message = string(CommonR.string.feedback_success_new_content),
                    cancelBtn = string(CommonR.string.Continue),
                    okBtnTextColor = CommonR.color.text_theme,
                    cancelListener = {
                        //反馈提交成功 退出
                        this.finish()
                    }
                ).show()
            }, onLocalError = {
                ToastUtils.textToast(it.message)
            }))
    }


    override fun finish() {
        // The keyboard is hidden before the activity closes, on every finish path including the
        // discard and AI answer dialogs.
        hiddenInputMethod()
        super.finish()
    }

    /**
     * 在Activity销毁时执行
     */
    override fun onDestroy() {
        // For a Rate Us session, RateUsDialog.showAfterXDays(20) is called on every destroy,
        // whether or not feedback was sent.
        if (isFromRateUs) {
            RateUsDialog.showAfterXDays(20)
        }
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Called from any grid item click through the adapter's setItemClick.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            // Request code 10001 must match the check in onActivityResult. The current selection
            // (its real photos, without the add placeholder) is passed so the gallery can start
            // from it; max_selected_size limits the picker to maxPhotoCount.
            go("/common/gallery", this, 10001) {
                withParcelableArrayList("selected_assets", ArrayList(selectedAssetList.filter { it.path != "photo_placeHolder" }))
                withInt("max_selected_size", maxPhotoCount)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An empty or missing result leaves the selection unchanged. The counter is set before the
        // placeholder is added, so it shows only real photos: picking 3 shows 3, then the tile
        // makes the list size 4.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val list = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (!list.isNullOrEmpty()) {
                selectedAssetList.clear()
                selectedAssetList.addAll(list)
                tvAddPhotos.text = string(CommonR.string.add_photo_0_4, selectedAssetList.size)
                if (selectedAssetList.size < 4) {
                    selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
                }
                galleryAdapter.setList(selectedAssetList)
            }
        }
    }

    /**
     * Logged-out users always get the email field, whatever the "key_need_input_email" extra said.
     */
    private fun initEmailField() {
        if (!UserManager.getInstance().isLogin()) {
            needInputEmail = true
        }

        if (needInputEmail) {
            tvEmailTitle.visible(true)
            etEmail.visible(true)
            emailTips.visible(true)
            tvEmailTitle.text = getPan(string(CommonR.string.feedback_email_field_title))
            etEmail.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    send.isEnabled = this@FeedbackActivity.check()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
            // Rejects any inserted text that is blank, so typed spaces are dropped; pasted text
            // with inner spaces, such as "a b", is not blank and is kept.
            val blackSpaceFilter =
                InputFilter { source: CharSequence, _: Int, _: Int, _: Spanned?, _: Int, _: Int ->
                    if (source.isBlank()) {
                        ""
                    } else {
                        null
                    }
                }

            // Filters run in array order: blank rejection, emoji filter, then a 50-character
            // length limit.
            etEmail.filters = arrayOf(blackSpaceFilter, EmojiInputFilter(), LengthInputFilter(50))
        }
    }

    /**
     * A null target is always invalid; otherwise the Android email pattern applies while
     * verifyEmail is true.
     */
    private fun isValidEmail(target: CharSequence?): Boolean {
        return if (target == null) false else if (verifyEmail) Patterns.EMAIL_ADDRESS.matcher(target).matches() else true
    }

    /**
     * The callback is empty, so the dialog's action closes it without any further step here.
     */
    private fun showDialog() {
        CustomAlertDialog.showLiveSupportDialog(this) {
        }.show()
    }

    /**
     * Any touch while the description has focus clears the focus and hides the keyboard before the
     * event is delivered, which also triggers the focus listener's AI answer request.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (detail.hasFocus()){
            detail.clearFocus()  //思路:触摸其它区域关闭软键盘并清除焦点
            val im = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            //隐藏软键盘
            im.hideSoftInputFromWindow(detail.windowToken, 0)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The system back button goes through the discard check instead of closing at once.
     */
    override fun onBackPressed() {
        this@FeedbackActivity.showBackDialog()
    }

    /**
     * Closes at once only when there is no real photo, topic is still 0, and description and phone
     * are blank; otherwise it asks to discard. Name and email are not checked, and a preset topic
     * from the launch route always leads to the prompt.
     */
    private fun showBackDialog() {
        val hasFile = selectedAssetList.any { it.path != "photo_placeHolder" }
        if (!hasFile && topicSubject == 0L) {
            if (detail.text.trim().length <= 0 && phone.text.trim().length <= 0) {
                finish()
                return
            }
        }
        CustomAlertDialog.getDiscardDialog(this@FeedbackActivity) {
            finish()
        }.show()
    }

    /**
     * Delivered on the main thread while the activity is registered; only the code shown in tvCode
     * changes, not the typed number.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhoneCodeChoice(event: PhoneCodeEntity) {
        tvCode.text = "+" + event.code
    }


}
