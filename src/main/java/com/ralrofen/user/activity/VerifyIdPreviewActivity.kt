/*
 * Reads the picked photos from the "photoList" JSON extra, previews the first one, and on submit
 * compresses and uploads it with the "protect" field. It then sends the returned attachment id
 * with "verify_key" for ID review. The two requests run in order, and the second starts only after
 * the upload succeeds. The loading shown at submit is dismissed on an upload error or by the
 * verify request's subscriber. On success the cached user is updated, VerifyIdSuccessEvent is
 * posted and the screen closes.
 */
package com.ralrofen.user.activity

import android.widget.ImageView
import com.alibaba.android.arouter.facade.annotation.Route
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R

/**
 * Shows the ID photo picked on the ID verification screen ("photoList") and sends it for review
 * (with "verify_key" when signed out); the review then waits (verified 2).
 */
@Route(path = "/user/verifyIdPreview")
class VerifyIdPreviewActivity : BaseActivity() {
    private val ivId: ImageView by bind(R.id.iv_verify_id_preview)
    private var path = ""

    override fun getLayoutId(): Int = R.layout.activity_verify_id_preview

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(getString(R.string.label_verify_id_preview_usr2))
        // Missing or malformed JSON gives an empty list instead of an exception.
        val photos: List<GalleryModel> = runCatching {
            JsonUtil.fromJson<List<GalleryModel>>(intent.getStringExtra("photoList"), object : TypeToken<List<GalleryModel>>() {}.type)
        }.getOrNull().orEmpty()
        // truePath is preferred over path; with no photo or no usable path the screen closes at
        // once.
        path = photos.firstOrNull()?.let { it.truePath ?: it.path }.orEmpty()
        if (path.isEmpty()) {
            finish()
            return
        }
        ivId.load(path)
        findViewById<android.view.View>(R.id.tv_verify_id_submit).click { submit() }
    }

    private fun submit() {
        showLoading()
        CompressorPhoto().startByBody(this, listOf(path)) { builder ->
            builder.addFormDataPart("protect", "1")
            // One photo is sent, and only the first returned file's attachId is used for the
            // review request.
            ApiService.api.uploadFile(builder.build().parts).compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, { files ->
                    ApiService.api.verifyPhotoById(files.first().attachId, intent.getStringExtra("verify_key"))
                        .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
                            // Sets verified to 2 and canSendVerifyPhoto to 0 on the cached user,
                            // so it reflects the pending review without another profile request.
                            UserManager.getInstance().user?.apply { verified = 2; canSendVerifyPhoto = 0 }
                            EventBusHelper.post(VerifyIdSuccessEvent())
                            finish()
                        }, { ToastUtils.textToast(it.message) }, { dismissLoading() }))
                }, {
                    dismissLoading()
                    ToastUtils.textToast(it.message)
                }))
        }
    }
}
