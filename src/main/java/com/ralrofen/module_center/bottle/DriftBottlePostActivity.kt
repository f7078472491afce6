/*
 * Lets the user write a drift bottle, attach at most one gallery photo, choose whether to post
 * anonymously, and send it. The THROW button is enabled only when the trimmed text has at least 10
 * characters, and every content change or photo change rechecks this. Sending runs in a chain:
 * uploadPhoto first uploads the photo when there is one, then postBottle sends the text, the
 * anonymous flag and the attachment ids. photoEntity holds the shared state that the photo view,
 * the upload branch and the leave-confirmation check all read.
 */
package com.ralrofen.module_center.bottle

import com.alibaba.android.arouter.facade.annotation.Route
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.ResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.BooleanExt
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.module_center.R
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import com.ralrofen.common.R as CommonR

@Route(path = "/tabAppCenter/postDraftBottle")
class DriftBottlePostActivity : BaseActivity() {
    private val anonymously: ImageView by bind(R.id.anonymously)
    private val deletePhoto: ImageView by bind(R.id.ivDelete)
    private val photoView: ThemeImageView by bind(R.id.iv_photo)
    private val bottomContainer: LinearLayout by bind(R.id.bottom_container)
    private val content: EditText by bind(R.id.content)
    private lateinit var rightText: TextView
    /**
     * The single picked asset, or null when there is no photo. Selection sets it in
     * onActivityResult and the delete dialog clears it.
     */
    var photoEntity: AssetEntity? = null
    override fun getLayoutId(): Int = R.layout.activity_drift_bottle_post

    override fun initView() {
        val toolbar = getToolbar()
        toolbar.left(CommonR.drawable.icon_back).click {
            onBackPressed()
        }
        toolbar.center("THROW BOTTLE")
        // rightText is lateinit and is assigned here. The content watcher and the updateRightView
        // call at the end of initView both need it, so it must be set before them.
        rightText = toolbar.right("THROW")
        rightText.click {
            if (checkEnable()) {
                uploadPhoto()
            }
        }

        // Starts unselected so that the icon, the background and the value sent in postBottle (0)
        // all agree from the first frame.
        anonymously.isSelected = false
        bindAnonymouslyBg()
        anonymously.click {
            anonymously.isSelected = !anonymously.isSelected
            bindAnonymouslyBg()
        }

        // minCount 10 matches the threshold in checkEnable. The second lambda reruns
        // updateRightView on each edit, which keeps THROW in step with the text.
        content.wrapperContent(this, {
            minCount = 10
            maxCount = 1000
            alwaysShow = true
            padding = Rect(15.dp.toInt(), 8.dp.toInt(), 15.dp.toInt(), 0)
        }, {
            updateRightView()
            true
        })

        photoView.click {
            // Only one photo is allowed. Tapping while one is set does nothing, and removing it
            // goes through deletePhoto.
            if (photoEntity != null) return@click
            PermissionHelper.requestByPhoto(this) {
                // 10001 is the request code matched in onActivityResult
                "/common/gallery".go(this, 10001) {
                    withBoolean("text_show", false)
                    withBoolean("show_bottom_tip", false)
                    // The gallery returns at most one asset, and onActivityResult takes only index
                    // 0.
                    withInt("max_selected_size", 1)
                    withIntegerArrayList("select_type", arrayListOf(1))
                }
            }
            // This runs right after the permission request is started, not inside its callback, so
            // the keyboard closes even before the gallery opens.
            hiddenInputMethod()
        }
        deletePhoto.click {
            CustomAlertDialog(
                this,
                message = string(R.string.label_delete_photo_tip),
                cancelText = string(CommonR.string.label_cancel),
                confirmText = string(CommonR.string.label_yes),
                onConfirm = {
                    photoEntity = null
                    changePhotoView()
                }
            ).show()
        }
        updateRightView()
    }

    /**
     * Switches the photo slot between the loaded picture and the padded black add-photo
     * placeholder. It then refreshes THROW, although only the text decides whether THROW is
     * enabled.
     */
    private fun changePhotoView() {
        if (photoEntity != null) {
            photoView.setPadding(0, 0, 0, 0)
            deletePhoto.visible()
            photoView.load(photoEntity!!.path)
            photoView.clearColorFilter()
        } else {
            deletePhoto.gone()
            val padding = 40.dp2Px()
            photoView.setPadding(padding, padding, padding, padding)
            photoView.setFixedColor(Color.BLACK)
            photoView.setImageResource(CommonR.drawable.add_photo)
        }
        updateRightView()
    }

    private fun bindAnonymouslyBg() {
        if (anonymously.isSelected) {
            anonymously.setImageResource(R.drawable.bottle_anonymously_open)
            bottomContainer.setBackgroundColor(color(CommonR.color.color_f0eefe))
        } else {
            anonymously.setImageResource(R.drawable.bottle_anonymously_close)
            bottomContainer.setBackgroundColor(color(CommonR.color.color_f6f6f6))
        }
    }

    /**
     * Whitespace is trimmed first, so "  abcdefghi  " counts as 9 characters and returns false.
     */
    private fun checkEnable(): Boolean {
        return content.text.trim().length >= 10
    }

    private fun updateRightView() {
        if (checkEnable()) {
            rightText.setTextColor(color(CommonR.color.text_theme))
            rightText.isEnabled = true
        } else {
            rightText.setTextColor(color(CommonR.color.text_sub_theme))
            rightText.isEnabled = false
        }
    }

    private fun uploadPhoto() {
        hiddenInputMethod()

        // Without a photo, the upload step is skipped and the bottle is posted with a null
        // attachment id.
        if (photoEntity == null) {
           showLoading()
           postBottle(null)
           return
        }

        val file = File(photoEntity!!.path)
        val photo = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "IMG_" + System.currentTimeMillis(), photo)
        showLoading()
        ApiService.getApi().uploadFile(body.build().parts)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(null, { data: List<PhotoEntity> ->
                val ids = data.joinToString { it.attachId }
                postBottle(ids)
            }, {
                ToastUtils.textToast(it.message)
                dismissLoading()
            }))
    }

    private fun postBottle(attachId: String?) {
        // 1 posts the bottle anonymously, 0 with the user's profile
        val anonymousExt: BooleanExt<Int> = if (anonymously.isSelected) WithData(1) else Otherwise
        // Otherwise maps to 0 and WithData to its payload, so a selected toggle sends 1.
        val anonymous = when (anonymousExt) {
            is Otherwise -> 0
            is WithData -> anonymousExt.data
        }
        ApiService.getApi().postBottle(
            content.text.trim().toString(),
            anonymous,
            attachId
        )
            .compose(RxUtil.ioMain())
            .subscribe(ResultSubscriber(this, {
                dismissLoading()
                // RESULT_OK tells the caller that a bottle was posted. The error branch below
                // leaves the screen open.
                setResult(Activity.RESULT_OK)
                finish()
            }, {
                dismissLoading()
                ToastUtils.textToast(it.message)
            }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 10001 matches the request code passed to the gallery route in initView.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val arrayList = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")

            // A null or empty list keeps the current photo unchanged.
            if (!arrayList.isNullOrEmpty()) {
                photoEntity = arrayList[0]
                changePhotoView()
            }
        }
    }


    /**
     * The toolbar back icon also calls this, so both exits go through the same confirmation.
     */
    override fun onBackPressed() {
        showBackConfirmDialog()
    }

    private fun showBackConfirmDialog() {
        // With no trimmed text and no photo there is nothing to lose, so the screen closes without
        // asking.
        if (content.text.trim().isEmpty() && photoEntity == null) {
            finish()
            return
        }
        CustomAlertDialog(this,
            message = string(R.string.label_bottle_leave_tip),
            cancelText = string(CommonR.string.label_cancel),
            confirmText = string(CommonR.string.label_discard).uppercase(),
            onDismiss = {
            },
            onConfirm = {
                finish()
            }
        ).show()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touches outside the content field and the anonymous toggle hide the keyboard. The event
        // is still passed on to the normal dispatch.
        hideInputWhenTouchOtherView(ev, mutableListOf(content, anonymously))
        return super.dispatchTouchEvent(ev)
    }
}
