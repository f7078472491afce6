/*
 * Lets the user pick one photo, compresses and uploads it, then asks the server for a suggestion
 * on the uploaded attachment and shows that suggestion next to the image. The screen has two
 * states, switched by changeUi: the upload prompt, and the result view with the image, the
 * suggestion text and a retry button. A loading indicator is shown before compression. It is
 * dismissed by the suggestion request, or by a failed upload. The suggestion request is made only
 * after an upload succeeds, and a failure at either step returns the screen to the upload state.
 */
package com.ralrofen.module_center.match_not

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.MatchNotSugEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.module_center.R

@Route(path = "/tabAppCenter/matchOrNotImage")
class MatchOrNotActivity : BaseActivity() {
    private val flAdd by bind<FrameLayout>(R.id.fl_add)
    private val ivImage by bind<ImageView>(R.id.iv_match_or_not_image)
    private val tvNote by bind<TextView>(R.id.tv_match_not_image_note)
    private val tvSugTitle by bind<TextView>(R.id.tv_match_not_image_sug)
    private val etSug by bind<TextView>(R.id.et_match_not_image_sug)
    private val btnTryAgain by bind<Button>(R.id.btn_try_again)
    private val scImage by bind<ScrollView>(R.id.sc_image)

    override fun getLayoutId(): Int = R.layout.activity_match_or_not

    override fun initView() {
        toolbar.apply {
            // Back leaves the screen from the upload state, otherwise returns to it
            left(com.ralrofen.common.R.drawable.icon_back).click {
                // The add frame's visibility acts as the screen's state flag, and changeUi keeps
                // it in step with the other views.
                if (flAdd.visibility == View.VISIBLE) {
                    finish()
                } else {
                    changeUi(false)
                }
            }
            center(string(com.ralrofen.common.R.string.label_match_or_not_image))
        }
        (scImage.layoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxHeight = (ScreenUtil.screenHeight * 0.5).toInt()
        flAdd.click {
            AnalysisHelper.logEvent("matchOrNot_upload_click")
            choosePhoto()
        }
        btnTryAgain.click {
            AnalysisHelper.logEvent("matchOrNot_tryAgain_Click")
            choosePhoto()
        }
        AnalysisHelper.logEvent("matchOrNot_enter_success")
    }

    private fun choosePhoto() {
        MediaPicker.with(this, this)
                .byChoosePhoto()
                .setMaxSelect(1)
                .onResult {
                    // The picker allows only one photo, so the first result is the chosen one. The
                    // UI switches to the result state at once while the upload runs, and the old
                    // suggestion is cleared so it is not shown against the new image.
                    uploadFile(it[0].path)
                    changeUi(true)
                    Glide.with(this).load(it[0].path).into(ivImage)
                    etSug.text = ""
                }
                .start()
    }

    private fun uploadFile(path: String) {
        showLoading(true)

        // Compression runs before the upload, and the callback gets a multipart builder whose
        // parts are all sent in a single request.
        CompressorPhoto().startByBody(this, listOf(path)) { builder ->
            ApiService.getApi().uploadFile(builder.build().parts)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber<List<PhotoEntity>>(this, {
                        // Only the first returned photo gets a suggestion request, and an empty
                        // list starts none.
                        if (it.isNotEmpty()) {
                            suggestionImage(it[0])
                        }
                    }, {
                        dismissLoading()
                        ToastUtils.textToast(it.message)
                        changeUi(false)
                    }))
        }
    }

    internal fun suggestionImage(photo: PhotoEntity) {
        ApiService.getApi().aiSuggestionMatchOrNot(photo.attachId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<MatchNotSugEntity>(this, {
                    dismissLoading()
                    // Surrounding whitespace from the server text is trimmed before display.
                    etSug.text = it.suggestion.trim()
                    AnalysisHelper.logEvent("matchOrNot_upload_success")
                }, {
                    dismissLoading()
                    ToastUtils.textToast(it.message)
                    changeUi(false)
                }))
    }

    /**
     * The upload prompt's visibility is always the inverse of the result views, so only one state
     * is visible at a time.
     */
    internal fun changeUi(showSug: Boolean) {
        flAdd.visible(!showSug)
        tvNote.visible(!showSug)
        ivImage.visible(showSug)
        tvSugTitle.visible(showSug)
        etSug.visible(showSug)
        btnTryAgain.visible(showSug)
    }
}
