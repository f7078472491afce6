/*
 * An activity screen where the user edits a charity story: a text of at least MIN_TEXT_COUNT
 * trimmed characters and up to MAX_PHOTO_COUNT photos. initView reads the original photos and text
 * from intent extras, fills photoList with a trailing placeholder entry that acts as the add tile,
 * and wires a TextWatcher so that changeSaveEnable recomputes saveEnable after each edit. The
 * gallery result replaces photoList and deletions shrink it. On save, uploadPhoto splits kept old
 * photos from new ones, uploads only the new ones, joins all attachment ids, and hands them to
 * updateVolunteerWork. That call posts the story, updates the cached user, broadcasts a
 * VolunteerWorkEvent and finishes.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.StoryOfCharityEntity
import com.ralrofen.common.data.entity.StoryResultEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.VolunteerWorkEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryAdapter

@Route(path = "/user/editMyVolunteerWork")
class EditMyVolunteerWorkActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_my_volunteer_work
    }

    private val photos: RecyclerView by bind(R.id.photos)
    private val photosTitle: TextView by bind(R.id.photos_title)
    private val etVolunteer: EditText by bind(R.id.etVolunteer)
    private val tvVolunteerCount: TextView by bind(R.id.tvVolunteerCount)
    private val tipsLimitCount: TextView by bind(R.id.tips_limit_count)

    /**
     * Photos passed in by the caller. They are compared with the current list to detect changes,
     * and their ids tell kept photos apart from newly picked ones.
     */
    private var oldPhotoList = arrayListOf<AssetEntity>()
    /**
     * Grid contents. When fewer than MAX_PHOTO_COUNT real photos are shown, the last entry is an
     * AssetEntity whose path is PHOTO_PLACEHOLDER_PATH.
     */
    private var photoList = arrayListOf<AssetEntity>()
    private var oldContent = ""
    /**
     * Set only through changeSaveEnable and the text watcher. It drives the save button, lets
     * uploadPhoto proceed, and triggers the discard dialog on back.
     */
    private var saveEnable = false
    private lateinit var galleryAdapter: GalleryAdapter

    /**
     * Both lists are cleared and refilled on each uploadPhoto call, so repeated taps do not
     * accumulate entries.
     */
    private var selectOldPhotoList = arrayListOf<AssetEntity>()
    private var addNewPhotoList = arrayListOf<AssetEntity>()

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { onBackPressed() }
        rightSave =
            toolbar.right(getString(R.string.label_save_up), padding = Rect(0, 0, 13, 0)).apply {
                letterSpacing = 0.07f
                textSize = 16f
                typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_bold)
                isEnabled = saveEnable
                click {
                    // When no real photo remains, the upload is skipped and the story is sent with
                    // an empty attachment id string.
                    val didNotChangePhoto =
                        photoList.all { it.path == PHOTO_PLACEHOLDER_PATH }
                    if (didNotChangePhoto) {
                        showLoading()
                        updateVolunteerWork("")
                    } else {
                        uploadPhoto()
                    }
                }
            }
        // A missing extra falls back to an empty list or empty text, which is the same as creating
        // a new story.
        oldPhotoList = intent.getParcelableArrayListExtra("VOLUNTEER_PHOTO_LIST") ?: arrayListOf()
        oldContent = intent.getStringExtra("VOLUNTEER_CONTENT") ?: ""
        // The text is filled in before the watcher is attached, so the watcher does not run for
        // the initial text. The changeSaveEnable call at the end needs rightSave, which is
        // assigned above.
        initPhotoList()
        initContent()
        etVolunteer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The counter shows the trimmed length, so spaces around the text do not count
                // toward the minimum.
                tvVolunteerCount.text = "${s.toString().trim().length}"
                if (etVolunteer.text.length < MIN_TEXT_COUNT) {
                    tvVolunteerCount.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                } else {
                    tvVolunteerCount.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                }
                // Below the minimum, the limit tip is shown. changeSaveEnable then recomputes
                // saveEnable anyway.
                if (s.toString().trim().length < MIN_TEXT_COUNT) {
                    tipsLimitCount.visible()
                    saveEnable = false
                } else {
                    tipsLimitCount.gone()
                }
                changeSaveEnable()
            }

        })
        changeSaveEnable()
    }


    private lateinit var rightSave: TextView

    private fun changeSaveEnable() {
        // Saving is allowed only if the trimmed text has at least 200 characters and the photos or
        // the untrimmed text differ from the originals. Example: an unchanged 250-character text
        // with the same photos gives false.
        saveEnable =
            etVolunteer.text.trim().length >= MIN_TEXT_COUNT && !(oldPhotoList == photoList.filter { it.path != PHOTO_PLACEHOLDER_PATH } && oldContent == etVolunteer.text.toString())
        rightSave.let {
            if (saveEnable) {
                it.setTextColor(color(com.ralrofen.common.R.color.text_theme))
            } else {
                it.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
            }
            it.isEnabled = saveEnable
        }
    }


    private fun initContent() {
        if (oldContent.isNotEmpty()) {
            etVolunteer.setText(oldContent)
            tvVolunteerCount.text = "${oldContent.length}"
        } else {
            tvVolunteerCount.text = "0"
        }
        if (oldContent.length < MIN_TEXT_COUNT) {
            tvVolunteerCount.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        } else {
            tvVolunteerCount.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
    }

    /**
     * Examples: 4 old photos give 5 entries and a title count of 4; 6 old photos give 6 entries
     * with no placeholder and a count of 6; no old photos give only the placeholder and a count of
     * 0.
     */
    private fun initPhotoList() {
        photoList.clear()
        if (oldPhotoList.isNotEmpty()) {
            if (oldPhotoList.size < MAX_PHOTO_COUNT) {
                photoList.addAll(oldPhotoList)
                photoList.add(AssetEntity(PHOTO_PLACEHOLDER_PATH))
                photosTitle.text =
                    string(R.string.title_volunteer_work_photos, photoList.size - 1)
            } else {
                photoList.addAll(oldPhotoList)
                photosTitle.text =
                    string(R.string.title_volunteer_work_photos, photoList.size)
            }
        } else {
            photoList.add(AssetEntity(PHOTO_PLACEHOLDER_PATH))
            photosTitle.text =
                string(R.string.title_volunteer_work_photos, photoList.size - 1)
        }
        // This local shadows the field. The delete callback reaches the field through the
        // qualified this, which is assigned further down before any click can fire.
        val galleryAdapter = GalleryAdapter(MAX_PHOTO_COUNT)
        galleryAdapter.setNewInstance(photoList)
        galleryAdapter.setItemClick {
            jumpAddPhoto()
        }
        galleryAdapter.setDeleteClick { asset ->
            CustomAlertDialog(
                galleryAdapter.context, message = string(com.ralrofen.common.R.string.post_delete_photo_tips),
                rightBtn = string(com.ralrofen.common.R.string.label_YES), leftBtn = string(com.ralrofen.common.R.string.label_cancel),
                rightClick = {
                    galleryAdapter.remove(asset)
                    if (photoList.none { it.path == PHOTO_PLACEHOLDER_PATH }) {
                        // After a deletion from a full grid there is no placeholder, so one is
                        // added back to restore the add tile.
                        photoList.add(AssetEntity(PHOTO_PLACEHOLDER_PATH))
                        this@EditMyVolunteerWorkActivity.galleryAdapter.notifyDataSetChanged()
                    }
                    photosTitle.text = string(R.string.title_volunteer_work_photos, photoList.size - 1)
                    changeSaveEnable()
                }).show()
        }
        this.galleryAdapter = galleryAdapter
        // Three columns with 10dp spacing between items and at the edges.
        photos.layoutManager = GridLayoutManager(this, 3)
        photos.adapter = this.galleryAdapter
        photos.addGridItemDecoration(dp2Px(10), dp2Px(10), false, includeEdge = true)
    }

    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            // Request code 10001 must match the check in onActivityResult. The gallery caps the
            // selection at MAX_PHOTO_COUNT.
            go("/common/gallery", this@EditMyVolunteerWorkActivity, 10001) {
                withInt("max_selected_size", MAX_PHOTO_COUNT)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            // A non-empty selection replaces the whole list rather than appending to it. An empty
            // or missing result leaves the list untouched.
            val assets = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (!assets.isNullOrEmpty()) {
                photoList.clear()
                photoList.addAll(assets)
                // The title is counted before the placeholder is appended. Example: 3 picked
                // photos give a title of 3 and a list of 4.
                photosTitle.text = string(R.string.title_volunteer_work_photos, photoList.size)
                if (photoList.size < MAX_PHOTO_COUNT) {
                    photoList.add(AssetEntity(PHOTO_PLACEHOLDER_PATH))
                }
                galleryAdapter.setList(photoList)
                changeSaveEnable()
            }
        }
    }

    private fun uploadPhoto() {
        // Without enough text or any change, nothing is sent.
        if (!saveEnable) {
            return
        }
        showLoading()
        selectOldPhotoList.clear()
        addNewPhotoList.clear()
        //判断是否有旧图片被删除
        photoList.forEach {
            // A current photo counts as kept when its id matches an original photo's id.
            oldPhotoList.forEach { old ->
                if (it.id == old.id) {
                    selectOldPhotoList.add(it)
                }
            }
        }
        //判断是否有上传图片
        photoList.forEach {
            // Everything left that is neither kept nor the placeholder is new and has to be
            // uploaded.
            if (!selectOldPhotoList.contains(it) && it.path != PHOTO_PLACEHOLDER_PATH) {
                addNewPhotoList.add(it)
            }
        }
        // The upload compresses only the new photos; the ids the server returns come first, then
        // the kept old ids.
        if (addNewPhotoList.size >= 1) {
            CompressorPhoto()
                .startByBody(this@EditMyVolunteerWorkActivity, addNewPhotoList.map { it.path }) { file ->
                    ApiService.api.uploadFile(file.build().parts)
                        .compose(RxUtil.ioMain())
                        .subscribe(HttpResultSubscriber<List<PhotoEntity>>(this, { data ->
                            val attachIds = StringBuilder()
                            // Joins the ids from the server with commas, then appends a comma and
                            // each kept id. Example: new ids 11 and 12 with kept id 3 give
                            // "11,12,3,", which becomes "11,12,3" after the trailing comma is
                            // removed. With no kept photos the result is "11,12".
                            data.forEachIndexed { index, value ->
                                if (index == data.lastIndex) {
                                    attachIds.append(value.attachId)
                                } else {
                                    attachIds.append(value.attachId).append(",")
                                }
                            }
                            attachIds.append(",")
                            selectOldPhotoList.forEach { asset ->
                                attachIds.append(asset.id).append(",")
                            }
                            updateVolunteerWork(attachIds.removeSuffix(",").toString())
                        }, {
                            dismissLoading()
                        }))
                }
        } else {
            // With no new photos, the request is sent only if an original photo was removed or the
            // trimmed text changed. Otherwise the loading indicator is just dismissed. If every
            // photo was removed, the id string is empty.
            if (selectOldPhotoList.size < oldPhotoList.size || oldContent != etVolunteer.text.toString().trim()) {
                val attachIds = StringBuilder()
                selectOldPhotoList.forEach { asset ->
                    attachIds.append(asset.id).append(",")
                }
                updateVolunteerWork(attachIds.removeSuffix(",").toString())
            } else {
                dismissLoading()
            }
        }
    }

    private fun updateVolunteerWork(attachIds: String) {
        // Form-style keys nest content and attachment ids under moreInfoData. The content is sent
        // untrimmed.
        val para = mapOf(
            "categoryName" to "storyOfCharity",
            "moreInfoData[content]" to etVolunteer.text.toString(),
            "moreInfoData[attachIds]" to attachIds
        )
        ApiService.api.updateMoreInfo(para)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<StoryResultEntity>(null, {
                AnalysisHelper.logEvent("Update_Profile_Charity_Success")
                // Rebuilds the photo list from the attachments the server returns, so listeners
                // get server ids and URLs rather than local paths.
                val photoList = mutableListOf<AssetEntity>()
                it.attachments.forEach { storyAttachEntity ->
                    photoList.add(AssetEntity(storyAttachEntity.id.toLong(), storyAttachEntity.url))
                }
                // Updates the cached user's story so that other screens reading UserManager see
                // the new text and attachments.
                UserManager.getInstance().user?.storyOfCharity = StoryOfCharityEntity(attachments = it.attachments, content = etVolunteer.text.toString())
                EventBusHelper.post(VolunteerWorkEvent(photoList, etVolunteer.text.trim().toString()))
                finish()
            }, {

            }, {
                // The loading indicator is dismissed in the last callback.
                dismissLoading()
            }))
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Hides the keyboard when a touch lands outside the story field. The event is still
        // dispatched normally.
        hideInputWhenTouchOtherView(ev, mutableListOf(etVolunteer))
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        // the photo list holds an extra placeholder item unless it is full
        val isEqual =
            oldPhotoList.size + (if (oldPhotoList.size == MAX_PHOTO_COUNT) 0 else 1) == photoList.size
                    &&
                    oldContent == etVolunteer.text.toString().trim()
        // If there is something to save or the screen differs from its start state, the user must
        // confirm discarding before it finishes.
        if (saveEnable || !isEqual) {
            CustomAlertDialog.getDiscardDialog(this) {
                finish()
            }.show()
            return
        }
        super.onBackPressed()
    }

    companion object {
        private const val PHOTO_PLACEHOLDER_PATH = "photo_placeHolder"
        const val CATEGORY_NAME = "storyOfCharity"
        /**
         * Minimum trimmed character count of the story text before saving is allowed.
         */
        const val MIN_TEXT_COUNT = 200
        /**
         * Maximum number of real photos. When it is reached, the grid has no add placeholder.
         */
        const val MAX_PHOTO_COUNT = 6
    }

}
