/*
 * Collects a story with a title, condition text, optional advice, a chosen disability category, an
 * anonymity toggle and photos, then posts it to the server. Text watchers and the category dialog
 * each call checkButtonEnable, which gates the submit button. Picked photos arrive through
 * SelectedMutablePhotoEvent and are stored in photos ahead of a trailing placeholder entry. On
 * submit, real photo files are compressed and uploaded first, and the returned attachments are
 * sent with the story fields. Success posts TreatmentStoryEvent and closes the screen, while
 * leaving with entered content asks for confirmation first.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")
package com.ralrofen.module_center.inspirational

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.internal.LinkedTreeMap
import com.ralrofen.common.data.StdTreatmentSortManager
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.TreatmentStoryEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import java.io.File
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 添加励志故事
 */
@Route(path = "/tabAppCenter/std_inspirational_story/add")
class AddInspirationalStoryActivity : BaseActivity() {

    private val livingWith by bind<DownArrowItem>(R.id.livingWIth)
    private val etTitle by bind<EditText>(R.id.etTitleStory)
    private val etMyCondition by bind<EditText>(R.id.etMyCondition)
    private val etAdvice by bind<EditText>(R.id.etAdvice)
    private val btSubmit by bind<Button>(R.id.btSubmit)
    private val tvAnonymously by bind<TextView>(R.id.tvAnonymously)
    private val svRoot by bind<ScrollView>(R.id.sv_root)
    /**
     * Holds the view ids of fields whose trimmed text has reached its minimum length. Only
     * etMyCondition is registered, so a size of 1 means the condition text is long enough.
     */
    private var completeFieldList = mutableSetOf<Int>()

    /**
     * -1 means nothing is chosen yet. Otherwise it indexes the dialog list, which is shifted by
     * one against the category list because that list's first entry is dropped.
     */
    private var selectedLivingIndex = -1
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    private var photoAdapter: StdStoryAttachAdapter? = null
    /**
     * The placeholder string is kept as the last element. New paths are inserted before it, so
     * lastIndex equals the number of real photos.
     */
    private val photos: MutableList<String> = mutableListOf("photo_placeHolder")
    private val attachments: MutableList<AttachmentEntity> = mutableListOf()
    /**
     * Throws at construction if UserManager has no user, so the screen needs a logged-in user.
     */
    private var userInfo: UserEntity = UserManager.getInstance().user!!
    /**
     * Stays empty until a category is picked, and an empty value keeps submit disabled.
     */
    private var disabilityValue = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_add_inspirational_story
    }

    override fun initView() {
        toolbar.run {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                showBackDialog()
            }
            // Tapping the toolbar title scrolls the form back to the top.
            center(string(R.string.label_inspirational_stories), com.ralrofen.common.R.color.text_theme).click {
                svRoot.scrollTo(0, 0)
            }
        }
        initEditText()
        btSubmit.click {
            uploadPhotoAndUpdate()
        }
        tvAnonymously.click {
            tvAnonymously.isSelected = !tvAnonymously.isSelected
        }
        livingWith.click {
            showLivingDialog()
        }

        initPhotos()
        registerEventBus()
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    private fun initEditText() {
        etMyCondition.wrapperContent(this, {
            minCount = 200
            maxCount = 2000
        })
        // The 200 threshold here decides membership in completeFieldList, independent of the
        // wrapper's minCount.
        addEditListener(etMyCondition, 200)
        etMyCondition.keepOriginTextSize(14f)
        etAdvice.keepOriginTextSize(14f)
        etTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // The title is not tracked in completeFieldList, so every edit rechecks it
                // directly.
                checkButtonEnable()
            }
        })
    }

    private fun addEditListener(input: EditText, minCount: Int) {
        // Track which fields have reached their minimum length
        input.doAfterTextChanged {
            // Counts trimmed length, so 199 letters padded with spaces still count as incomplete,
            // and null text counts as 0.
            if ((it?.trim()?.length ?: 0) >= minCount) {
                completeFieldList.add(input.id)
            } else {
                completeFieldList.remove(input.id)
            }
            checkButtonEnable()
        }
        input.setOnTouchListener(SolveEditTextScrollClash(input))
    }

    private fun checkButtonEnable() {
        // All three must hold. For example, 250 condition characters with a category chosen but a
        // blank title leaves the button disabled.
        btSubmit.isEnabled = completeFieldList.size == 1 && disabilityValue.isNotEmpty() && etTitle.text.trim().isNotEmpty()
    }

    private fun submitStory(attachList: List<PhotoEntity>? = null) {
        val params = hashMapOf<String, String>()
        // Uses bracketed form keys. Advice and the anonymous flag are only added when present, so
        // the server never receives empty values for them.
        params["story[subject]"] = etTitle.text.trim().toString()
        params["story[disability]"] = disabilityValue
        params["story[text]"] = etMyCondition.text.trim().toString()
        if (etAdvice.text.trim().isNotEmpty()) {
            params["story[advice]"] = etAdvice.text.trim().toString()
        }
        if (tvAnonymously.isSelected) {
            params["story[anonymous]"] = "1"
        }
        // Attachment ids are keyed attaches[0], attaches[1] and so on, in the order the upload
        // returned them.
        attachList?.forEachIndexed { index, entity ->
            params["attaches[$index]"] = entity.attachId
        }
        ApiService.api.addStdStory(params)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(null, {
                // The response body is read as a Gson map. Only when it contains storyId is the
                // event posted and the screen closed; otherwise the form stays open.
                val data = it as LinkedTreeMap<String, Any>
                if (data.containsKey("storyId")) {
                    val storyId = data["storyId"] as String
                    EventBusHelper.post(TreatmentStoryEvent(storyId, isInfoAdd = true))
                    finish()
                }
            }, {
                false
            }))
    }

    private fun showLivingDialog() {
        val data = StdTreatmentSortManager.getInstance().stdDisabilitySortSortList
        val start = data.map {
            it.key
        }.toMutableList()
        // The first category entry is left out of the choices, so the dialog shows the list from
        // its second entry onward.
        start.removeAt(0)
        BottomSingleChooseDialog<String>(
            this, start
            , selectedLivingIndex, "LIVING WITH"
        ) {
            selectedLivingIndex = it
            // Adds 1 to map back to the full list. For example, choosing dialog row 0 reads
            // data[1].
            val entity = data[it + 1]
            disabilityValue = entity.value
            livingWith.setArrowTitle(entity.key)
            checkButtonEnable()
        }.show()
    }

    private fun showBackDialog() {
        // Skips the placeholder and any path that is no longer a file on disk.
        val filterPath = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        // Closes without asking only when every field is empty, no category is chosen, anonymity
        // is off and there are no real photos.
        if (completeFieldList.size <= 0 && disabilityValue.isNullOrBlank() && etTitle.text.isNullOrBlank() && etMyCondition.text.isNullOrBlank() && !tvAnonymously.isSelected && etAdvice.text.isNullOrBlank() && filterPath.isEmpty()) {
            finish()
            return
        }
        CustomAlertDialog(this, null, "DISCARD YOUR POST?", "CANCEL", "DISCARD", leftClick = {
        }, rightClick = {
            finish()
        })
            .show()
    }

    private fun initPhotos() {
        rvPhotos.visible()
        photoAdapter = StdStoryAttachAdapter(5, true)
        photoAdapter?.data = photos
        photoAdapter?.setAddItemClick {
            jumpAddPhoto()
        }
        photoAdapter?.setItemClick {
            val buildList = mutableListOf<PhotoEntity>()
            // Excludes the trailing placeholder, so the browser gets only real photos. A negative
            // index is clamped to 0 below.
            val photos1 = photos.subList(0, photos.lastIndex)
            photos1.forEach {
                buildList.add(PhotoEntity().apply {
                    truePath = it
                })
            }
            go("/common/photoBrowser") {
                withString("photos", JsonUtil.toJson(buildList))
                withInt("index", if (it < 0) 0 else it)
                withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                withBoolean("is_preview", true)
                withString("OPEN_FROM", "open_from_more_info_edit")
            }
        }
        photoAdapter?.setDeleteClick { path, index ->
            photoAdapter?.remove(path)
            if (attachments.isNotEmpty()) {
                if (index < attachments.size) {
                    attachments.removeAt(index)
                }
            }
        }
        rvPhotos.layoutManager = GridLayoutManager(this, 3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
    }

    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            // Requests only the remaining slots. For example, with two photos plus the
            // placeholder, lastIndex is 2 and max_count is 3.
            val diff = 5 - (photos.lastIndex)
            go("/common/addPhoto") {
                withInt("photo_type", 800)
                withInt("max_count", diff)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        // The value 800 matches the photo_type passed in jumpAddPhoto, so selections made for
        // other pickers are ignored.
        if (event.photoType == 800) {
            event.photos.forEach {
                // An already-added path only shows a toast, and an entry with a null truePath is
                // skipped.
                if (photos.contains(it.truePath)) {
                    ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                } else {
                    it.truePath?.apply {
                        photos.add(photos.lastIndex, this)
                    }
                }
            }
            // Hands the full list to the adapter, placeholder included, after all insertions are
            // done.
            photoAdapter?.setList(photos)
        }
    }

    /**
     *  先压缩后上传
     */
    private fun uploadPhotoAndUpdate() {
        // Collects only existing files, leaving out the placeholder.
        val pathList = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        // With no real files, the story is posted without attachments.
        if (photos.isNotEmpty() && pathList.isNotEmpty()) {
            // The loading indicator is shown before compression. It is hidden here only when the
            // upload fails; after a successful upload, submitStory runs its own request with
            // withLoading.
            showLoading()
            CompressorPhoto().startByBody(this, pathList) {
                ApiService.api.uploadFile(it.build().parts)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, {
                        // The upload result is passed on as the attachment list for the story
                        // request.
                        submitStory(it)
                    }, {
                        hideLoading()
                        false
                    }))
            }
        } else {
            submitStory()
        }
    }
}
