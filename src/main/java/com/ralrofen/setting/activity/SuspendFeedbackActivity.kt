/*
 * Collects a suspension-feedback form (email, phone, topic, details, captcha answer and photos)
 * and posts it to the server. initView wires the views and fetches the captcha image through
 * loadCaptcha. It re-runs check() on each text change, so the send button is enabled only while
 * details and captcha are non-blank. Gallery picks come back in onActivityResult into
 * selectedAssetList, which the grid adapter also uses; there a "photo_placeHolder" entry acts as
 * the add tile. changePhotoType switches between a single-picture view for topic 5096 and a
 * four-column grid. Sending runs uploadPhotos, which uploads any real photos before postFeedback
 * sends the form with the returned attachment ids.
 */
package com.ralrofen.setting.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.blankj.utilcode.util.FileUtils
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.GalleryAdapter

@Route(path = "/setting/suspend_feedback")
class SuspendFeedbackActivity : BaseActivity() {
    private val emailEdit by bind<EditText>(R.id.your_email)
    private val captcha by bind<ImageView>(R.id.captcha_code)
    private val phone by bind<EditText>(R.id.phoneNumber)
    val topic by bind<TextView>(R.id.topic)
    private val details by bind<EditText>(R.id.details)
    private val detailTitle by bind<TextView>(R.id.detail_title)
    private val captchaTitle by bind<TextView>(R.id.captcha_title)
    private val captchaInput by bind<EditText>(R.id.captcha)
    private val send by bind<Button>(R.id.send)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val recycler by bind<RecyclerView>(R.id.recycler)
    val addPhotoTitle by bind<TextView>(R.id.add_photo_title)
    private val tips by bind<TextView>(R.id.tips)
    private val llRoot by bind<LinearLayout>(R.id.llRoot)
    val reload by bind<TextView>(R.id.show_fail_code)
    private val addPhotoTips by bind<TextView>(R.id.add_photo_tips)
    private val ivPicture by bind<ImageView>(R.id.ivPicture)
    private val viewAddBackground by bind<View>(R.id.viewAddBackground)
    private val ivAddPhoto by bind<ImageView>(R.id.ivAddPhoto)
    private val ivDelete by bind<ImageView>(R.id.ivDelete)
    private val rlVerifyId by bind<RelativeLayout>(R.id.rl_verify_id)
    lateinit var galleryAdapter: GalleryAdapter
    /**
     * Passed to the adapter in initView, so edits made here are what the grid shows once it is
     * notified. Besides real picks it may hold one "photo_placeHolder" entry, which every photo
     * count below has to skip or subtract.
     */
    var selectedAssetList = arrayListOf<AssetEntity>()
    /**
     * changePhotoType sets this to 1 or 4, but GalleryAdapter receives the value only once, when
     * it is built in initView.
     */
    var maxPhotoCount = 4

    override fun getLayoutId() = R.layout.activity_suspend_feedback_acivity

    private var feedbackEmail: String? = null

    private var openForm: String? = null

    /**
     * Key of the selected feedback topic. changePhotoType treats 5096 as the single-picture mode,
     * and the topic dialog's selectCallback replaces it.
     */
    var topicSubject = 5096L

    private val chooseTopic by bind<ConstraintLayout>(R.id.choose_topic)

    /**
     * Runs before the layout is set, so both extras are ready for initView and loadCaptcha.
     * openForm is later compared with "from_register".
     */
    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        feedbackEmail = intent.getStringExtra("your email")
        openForm = intent.getStringExtra("open_from")
    }

    override fun initView() {
        // The email field is filled only when the "your email" extra was supplied.
        feedbackEmail?.let {
            emailEdit.text = Editable.Factory.getInstance().newEditable(it)
        }
        toolbar.apply {
            left(CommonR.drawable.icon_back).click { finish() }
            center("", CommonR.color.text_theme).apply {
                isAllCaps = true
                setText(CommonR.string.feedback)
            }
        }
        // Sets the photo mode for the starting topic and seeds selectedAssetList with the
        // placeholder before the adapter wraps the list.
        changePhotoType()
        galleryAdapter = GalleryAdapter(maxPhotoCount).apply {
            setNewInstance(selectedAssetList)
            setItemClick { jumpAddPhoto() }
            // After a delete, the placeholder is put back at index 0 if the list lacks one, which
            // happens when four real picks filled the grid. The title subtracts one for that
            // entry. Example: four picks, delete one, leaves three plus the placeholder, so size 4
            // and the title shows 3.
            setDeleteClick { assetEntity ->
                remove(assetEntity)
                if (selectedAssetList.find { it.path == "photo_placeHolder" } == null) {
                    selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
                    galleryAdapter.notifyDataSetChanged()
                }
                addPhotoTitle.text = string(CommonR.string.add_photo_0_4, selectedAssetList.size - 1)
            }
        }
        // Four columns match the four-photo limit of the grid mode.
        recycler.layoutManager = GridLayoutManager(this, 4)
        recycler.addGridItemDecoration(10.dp2Px(), 10.dp2Px(), true, leftD = true)
        recycler.adapter = galleryAdapter

        // The captcha is fetched on open. Tapping either the failure text or the image fetches a
        // new one.
        loadCaptcha()
        detailTitle.text = getPan(string(CommonR.string.suspend_feedback_detail_title))
        captchaTitle.text = getPan(string(CommonR.string.suspend_feedback_verification_code))
        reload.click { loadCaptcha() }
        captcha.click { loadCaptcha() }
        // 监听输入框内容，以便值改变时，更新发送按钮的可用状态
        phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable) {
                send.isEnabled = check()
            }

        })
        details.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}
            override fun afterTextChanged(p0: Editable) {
                send.isEnabled = check()
            }

        })
        // Returning "" drops any inserted chunk that is entirely whitespace, such as a typed
        // space. Returning null keeps the input unchanged, so text with inner spaces still gets
        // through.
        val blankFilter = InputFilter { source, _, _, _, _, _ ->
            if (source.isBlank()) return@InputFilter ""
            null
        }
        captchaInput.filters = arrayOf(blankFilter)
        captchaInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable) {
                send.isEnabled = check()
            }

        })
        // Sets the starting state before any watcher has fired.
        send.isEnabled = check()
        // Blank details produce a toast instead of a request. check() is evaluated again before
        // the photo upload starts.
        send.click {
            if ((details.text?.trim()?.isEmpty() == true)) {
                ToastUtils.textToast(string(CommonR.string.tip_feedback_description_empty))
                return@click
            }
            if (check()) {
                uploadPhotos()
            }
        }
        // 隐藏键盘
        llRoot.click { hiddenInputMethod() }
        // Both parts of the single-picture add tile open the gallery.
        listOf(viewAddBackground, ivAddPhoto).clicks {
            jumpAddPhoto()
        }
        // Clears the list completely, placeholder included. uploadPhotos then finds no real photo
        // and posts without attachments.
        ivDelete.click {
            selectedAssetList.clear()
            ivPicture.setImageDrawable(drawable(CommonR.drawable.image_profile_license))
            ivDelete.gone()
            viewAddBackground.visible()
            ivAddPhoto.visible()
        }
        // Callers pass the value as an int or as a string, so both are read. Only a value of 1
        // changes the title.
        intent.extras?.get("disable_verify")?.toString()?.toIntOrNull()?.let {
            if (it == 1) {
                tvTitle.text = string(CommonR.string.feedback_is_highly)
                tvTitle.gravity = Gravity.CENTER
                tvTitle.letterSpacing = 0.03f
            }
        }
        // Shows the label of the starting topic key from the shared config.
        topic.text = TypeConfig.getInstance().typeFeedback.getValueByKey(
            topicSubject
        )
        // The list is built on each tap. Logged-out users lose entries whose label contains the
        // premium label, compared case-insensitively, and key 4096 is then removed for everyone.
        // The result is rewrapped with isBinary false. Picking a topic stores its key, updates the
        // label and calls changePhotoType, which discards any photos already picked.
        chooseTopic.click {
            val typeEntityList = if (!UserManager.getInstance().isLogin) TypeEntityList(
                TypeConfig.getInstance().typeFeedback.isBinary,
                TypeConfig.getInstance().typeFeedback.data.filter {
                    !(it.value.contains(string(CommonR.string.label_premium), true))
                }
            ) else TypeConfig.getInstance().typeFeedback
            val filterVideo = typeEntityList.data.filter { it.key != 4096L }
            TypeEntityList(false, filterVideo).let { typeEntityList ->
                BottomSelectedDialog(
                    this,
                    typeEntityList,
                    topicSubject,
                    false,
                    1,
                    title = string(CommonR.string.feedback_topic_title),
                    cancelCallback = {},
                    selectCallback = {
                        topicSubject = it
                        topic.text = typeEntityList.getValueByKey(
                            topicSubject
                        )
                        changePhotoType()
                    },
                ).show()
            }
        }
        tips.text = String.format(
            string(CommonR.string.feedback_tip_receives),
            string(CommonR.string.setting_about_copyRight_since)
        )
    }

    /**
     * When opened with "from_register", a token is fetched and stored in UserManager before the
     * captcha request; otherwise the captcha is requested directly. The response string is split
     * on commas and element 1 is Base64-decoded into a bitmap. A captcha failure shows the reload
     * text and hides the image. A token failure leaves the views unchanged.
     */
    private fun loadCaptcha() {
        if (openForm == "from_register") {
            ApiService.getApi().getToken(HttpParam.valueOf()).compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    UserManager.getInstance().setAccessToken(it)
                    ApiService.getApi().getCaptcha().compose(RxUtil.ioMain())
                        .subscribe(HttpResultSubscriber(null, {
                            reload.gone()
                            captcha.visible()
                            val imageAsBytes =
                                Base64.decode(it.captcha.split(",")[1], Base64.DEFAULT)
                            val bitmap =
                                BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
                            captcha.setImageBitmap(bitmap)
                        }, {
                            reload.visible()
                            captcha.gone()
                        }))
                }, {

                }))
        } else {
            ApiService.getApi().getCaptcha().compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(null, {
                    reload.gone()
                    captcha.visible()
                    val imageAsBytes =
                        Base64.decode(it.captcha.split(",")[1], Base64.DEFAULT)
                    val bitmap =
                        BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.size)
                    captcha.setImageBitmap(bitmap)
                }, {
                    reload.visible()
                    captcha.gone()
                }))
        }


    }

    private fun jumpAddPhoto() {
        // The gallery opens only from the permission callback, so a denied request opens nothing.
        PermissionHelper.requestByPhoto(this) {
            // The pick comes back through onActivityResult (request code 10001).
            go(
                "/common/gallery",
                this,
                10001
            )
        }
    }

    private fun getPan(text: String): SpannableStringBuilder {
        return SpannableStringBuilder(text)
    }

    /**
     * A list holding only the placeholder returns false untouched. Otherwise every non-placeholder
     * path whose file is missing is removed from photos in place, and the result says whether any
     * were removed. Example: [placeholder, a, b] with b missing becomes [placeholder, a] and
     * returns true.
     */
    private fun isPathsNotFound(photos: MutableList<String>): Boolean {
        if (photos.contains("photo_placeHolder") && photos.size == 1) {
            return false
        }
        val set = mutableListOf<String>()
        photos.forEach {
            if (it != "photo_placeHolder") {
                if (!FileUtils.isFileExists(it)) {
                    set.add(it)
                }
            }
        }
        photos.removeAll(set)
        return set.isNotEmpty()
    }

    /**
     * 检验用户填写的内容
     */
    private fun check(): Boolean {
        return when {
            details.text.isNullOrBlank() -> false
            captchaInput.text.isNullOrBlank() -> false

            else -> true
        }
    }

    /**
     * 上传图片
     */
    private fun uploadPhotos() {
        // The loading indicator is shown first so it covers compression and upload as well as the
        // feedback post.
        showLoading()
        // 占位项之外还有图片时才上传
        if (selectedAssetList.any { it.path != "photo_placeHolder" }) {
            // Only real paths are compressed. The upload result, a list of PhotoEntity, goes
            // straight to postFeedback. An upload failure fetches a new captcha, and the form is
            // not posted.
            CompressorPhoto().startByBody(
                this@SuspendFeedbackActivity,
                selectedAssetList.filterNot { it.path == "photo_placeHolder" }.map { it.path }) {
                val builder = it.build()
                ApiService.getApi().uploadFile(builder.parts).compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, {
                        postFeedback(it)
                    }, {
                        loadCaptcha()
                    }))
            }

        } else {
            postFeedback(null)
        }
    }

    /**
     * POST 反馈
     */
    fun postFeedback(photoList: List<PhotoEntity>?) {
        // Joins attachment ids with commas and drops the trailing one. Ids 12 and 15 give "12,15";
        // a null or empty list gives "".
        val attachId =
            buildString { photoList?.forEach { append(it.attachId).append(",") } }.run {
                if (isNotEmpty()) removeSuffix(
                    ","
                ) else this
            }
        // "subject" sends the topic label shown on screen, not the topicSubject key.
        val param = HttpParam.valueOf(
            "email" to emailEdit.text.toString(),
            "subject" to topic.text.toString(),
            "content" to details.text.toString(),
            "attachId" to attachId,
            "phone" to phone.text.toString(),
            "code" to captchaInput.text.toString(),
        )
        // On success a new captcha is loaded and a confirmation dialog is shown. The form fields
        // keep their text.
        ApiService.getApi().feedback(param)
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                loadCaptcha()
                CustomAlertDialog(
                    context = this,
                    title = string(CommonR.string.feedback_success_title),
                    content = string(CommonR.string.feedback_success_content),
                    rightText = string(CommonR.string.label_ok),
                    rightBtnColor = CommonR.color.text_theme,
                    rightAction = {},
                ).show()
            }, {
                // 直接toast后台的提示
                ToastUtils.textToast(it.message)
                // Code -102 skips the captcha reload, so the current image and answer stay. Every
                // other failure loads a new captcha.
                if (it.code == -102)
                    return@HttpResultSubscriber

                loadCaptcha()

            }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            // The gallery pick opened in jumpAddPhoto comes back here (request code 10001). An
            // empty or missing selection keeps the current pictures.
            val selectedList = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (selectedList.isNullOrEmpty()) return
            selectedAssetList.clear()
            selectedAssetList.addAll(selectedList)
            // Grid topics list every pick in the grid and show the count in the title. The
            // placeholder is prepended only when fewer than four were picked, so a full grid has
            // no add tile. Example: two picks give the title 2 and the list [placeholder, a, b].
            if (
                topicSubject != 5096L
            ) {
                addPhotoTitle.text = string(CommonR.string.add_photo_0_4, selectedAssetList.size)
                if (selectedAssetList.size < 4) {
                    selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
                }
                galleryAdapter.setList(selectedAssetList)
            } else {
                // Single-picture mode previews only the first pick and swaps the add tile for the
                // delete icon. The whole selection stays in selectedAssetList and is uploaded.
                ivPicture.load(selectedList[0].path, radius = 8.dp2Px())
                ivDelete.visible()
                viewAddBackground.gone()
                ivAddPhoto.gone()
            }
        }
    }

    /**
     * Both branches reset the list to the placeholder alone, discarding earlier picks. Only the
     * grid branch pushes the list to the adapter; the single-picture branch restores the default
     * image and add tile instead.
     */
    fun changePhotoType() {
        if (
            topicSubject == 5096L
        ) {
            maxPhotoCount = 1
            rlVerifyId.visible()
            recycler.gone()
            selectedAssetList.clear()
            selectedAssetList.add(AssetEntity("photo_placeHolder"))
            addPhotoTitle.text = string(CommonR.string.label_get_photo_verified)
            addPhotoTips.text = string(R.string.suspend_feedback_verified_tip)
            ivPicture.setImageDrawable(drawable(CommonR.drawable.image_profile_license))
            ivDelete.gone()
            viewAddBackground.visible()
            ivAddPhoto.visible()
        } else {
            maxPhotoCount = 4
            rlVerifyId.gone()
            recycler.visible()
            selectedAssetList.clear()
            selectedAssetList.add(AssetEntity("photo_placeHolder"))
            addPhotoTitle.text = string(CommonR.string.add_photo_0_4, 0)
            addPhotoTips.text = string(CommonR.string.suspend_feedback_attachment_tip)
            galleryAdapter.setList(selectedAssetList)
        }
    }
}
