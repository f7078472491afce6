/*
 * Runs a form where the user picks one photo, enters a brand and an optional price, and posts them
 * as a show-off entry. The `photos` list is shared by the grid adapter, the send-button check and
 * the upload. Photos come back from the gallery, go through the photo editor, and arrive as a
 * `ClipPhotoEvent` that inserts them before the placeholder. Sending uploads the photo first and
 * then posts the text with the returned attachment id, so the two requests must run in that order.
 */
package com.ralrofen.module_center.showoff

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdatePhotoListEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoStoryGalleryAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/showOffYourPicsAdd")
class ShowOffYourPicsAddActivity : BaseActivity() {

    private val etBrand by bind<EditText>(R.id.et_brand)
    private val etPrice by bind<EditText>(R.id.et_price)
    private val tvSend by bind<TextView>(R.id.tv_send)
    private val rvLuxuryPhoto by bind<RecyclerView>(R.id.rv_luxury_photo)

    // The last entry is always the "add photo" placeholder
    private var photos = mutableListOf("photo_placeHolder")
    /**
     * Created in `initView`, so it is null until then; callers use `?.` on it.
     */
    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    private val csMain by bind<ConstraintLayout>(R.id.cs_main)

    override fun getLayoutId(): Int {
        return R.layout.activity_add_show_off_your_pics
    }

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        // Registration here pairs with the unregister in `onDestroy`, so `onPhotoCropEvent` is
        // delivered only while this screen exists.
        EventBusHelper.register(this)
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showDiscardDialog()
        }
        toolbar.center(string(R.string.title_add_collections))
        // The send button stays disabled until `checkContent` finds both a brand and a real photo.
        tvSend.isEnabled = false
        tvSend.click { post() }
        // Each brand edit re-runs `checkContent`, so the send button follows the brand field.
        etBrand.wrapperContent(this, {
            minCount = 0
            maxCount = 100
            alwaysShow = true
        }, {
            checkContent()
            true
        })

        // No change callback is passed here, so price edits never change whether sending is
        // enabled.
        etPrice.wrapperContent(this, {
            minCount = 0
            maxCount = 300
            alwaysShow = true
        }
        )

        photoAdapter = MoreInfoStoryGalleryAdapter(1, true).also {
            it.setList(photos)

            it.setAddItemClick {
                jumpAddPhoto()
            }
            it.setItemClick { currentIndex ->
                val changedList = photos.subList(0, photos.lastIndex).map { path ->
                    PhotoEntity().apply {
                        photoUrl = path
                    }
                }
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(changedList))
                    // A negative index from the adapter is replaced by 0, so the browser opens on
                    // the first photo.
                    withInt("index", currentIndex.takeIf { it >= 0 } ?: 0)
                    withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                    withBoolean("is_preview", true)
                    withString("OPEN_FROM", "open_from_more_info_edit")
                }
            }
            it.setDeleteClick { data, _ ->
                deleteTip(data)
            }
        }
        rvLuxuryPhoto.layoutManager = GridLayoutManager(this@ShowOffYourPicsAddActivity, 3)
        rvLuxuryPhoto.adapter = photoAdapter

        rvLuxuryPhoto.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        // Tapping the background hides the keyboard for both fields and clears their focus.
        csMain.click {
            hiddenInputMethod(this, etBrand)
            hiddenInputMethod(this, etPrice)
            etBrand.clearFocus()
            etPrice.clearFocus()
        }

        etBrand.setOnTouchListener { v, event ->
            onTouch(v, event, etBrand)
        }
        etPrice.setOnTouchListener { v, event ->
            onTouch(v, event, etPrice)
        }
    }

    // Lets a scrollable EditText keep the touch gesture until the finger is lifted
    private fun onTouch(v: View, event: MotionEvent, editText: EditText): Boolean {
        // When the field has more lines than `maxLines`, it stops the parent from intercepting the
        // gesture and releases it on `ACTION_UP`. Returning false still lets the EditText handle
        // the event itself.
        if (v.id == editText.id) {
            if (canScroll(editText)) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return false
    }

    private fun canScroll(editText: EditText): Boolean {
        // For example, with `maxLines` 5 and 6 lines of text this returns true, and the field
        // scrolls instead of its parent.
        return editText.lineCount > editText.maxLines
    }

    private fun post() {
        // Loading stays visible across both requests and is dismissed only on a failure or after
        // `postMoreInfo` finishes.
        showLoading()
        val loading = CompressorPhoto()
        loading.startByBody(this, photos) { body ->
            body.addFormDataPart("photoType", "5")
            ApiService.api.uploadPicture(body.build().parts)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this@ShowOffYourPicsAddActivity, onSuccess = {
                    postMoreInfo(it[0].attachId)
                    EventBusHelper.post(UpdatePhotoListEvent(true))
                }, onFail = {
                    dismissLoading()
                    ToastUtils.textToast(it.message)
                })
                )
        }
    }

    fun postMoreInfo(attachId: String) {
        // Brand and price are trimmed before sending, so surrounding whitespace is never posted.
        ApiService.api.addPhotoMoreInfo(attachId, etBrand.text.trim().toString(), "5", etPrice.text.trim().toString())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                EventBusHelper.post(PostShowOffEvent())
                dismissLoading()
                finish()
            }, onFail = {
                dismissLoading()
                ToastUtils.textToast(it.message)
            }))
    }

    private fun checkContent() {
        // A brand made only of spaces counts as empty, and a list holding only the placeholder
        // counts as having no photo.
        tvSend.isEnabled = etBrand.text.trim().isNotEmpty() && photos.any { it != "photo_placeHolder" }
    }

    private fun deleteTip(path: String) {
        // Only the positive button changes anything; cancelling leaves the photo in place.
        val dialog = CustomAlertDialog(
            this,
            null,
            string(R.string.label_delete_photo_tip),
            string(com.ralrofen.common.R.string.label_cancel),
            string(com.ralrofen.common.R.string.label_yes),
            positiveListener = {
                photoAdapter?.remove(path)
                photos.remove(path)
                checkContent()
            }
        )
        dialog.show()
    }

    private fun jumpAddPhoto() {
        // The gallery opens only after the photo permission callback runs. At most one item of
        // type 1 can be picked, and the result returns under request code 10001.
        PermissionHelper.requestByPhoto(this) {
            go("/common/gallery", this, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", 1)
                withIntegerArrayList("select_type", arrayListOf(1))
                withBoolean("trimmable", true)
            }
        }
    }

    private fun changeSelectPhoto(photoPathList: List<String>?) {
        // A null or empty list returns early, without refreshing the adapter or re-checking the
        // button.
        if (photoPathList.isNullOrEmpty()) {
            return
        }
        photoPathList.forEach {
            // A path already in the list shows a toast and is skipped. `return@forEach` skips only
            // that path, not the rest.
            if (photos.contains(it)) {
                ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                return@forEach
            }
            // Inserting at `lastIndex` keeps the placeholder last, so adding `b` to `[a,
            // placeholder]` gives `[a, b, placeholder]`.
            photos.add(photos.lastIndex, it)
        }
        photoAdapter?.setList(photos)
        checkContent()
    }

    private fun handelResult(data: Intent?) {
        // Only the first selected asset is used, and it is ignored unless its type is 1. It is not
        // added to `photos` here; it is only opened in the photo editor.
        val path = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
        path?.let { paths ->
            if (paths.isNullOrEmpty() || paths.first().type != 1) {
                return
            }
            ARouter.getInstance().build("/common/editPhoto").withString("edit_photo_url", paths[0].path).navigation()
        }
    }

    private fun showDiscardDialog() {
        // Confirmation is asked for only when something has been entered; otherwise the screen
        // closes at once.
        if (etBrand.text.trim().isNotEmpty() || etPrice.text.trim().isNotEmpty() || photos.any { it != "photo_placeHolder" }) {
            CustomAlertDialog.getDiscardDialog(this, false, null, {}, {
                finish()
            }).show()
        } else {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        // `listOfNotNull` turns a null image path into an empty list, which `changeSelectPhoto`
        // then ignores.
        changeSelectPhoto(listOfNotNull(event.imageClipData.imagePath))
    }

    override fun onBackPressed() {
        // The back key follows the same discard check as the toolbar back icon.
        showDiscardDialog()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from other requests, or cancelled picks, are ignored.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            handelResult(data)
        }
    }
}
