/*
 * Lets the user submit or resubmit a social media badge verification made of a profile link and up
 * to four screenshots, for the platform, status and earlier attachments passed in as intent
 * extras. initView reads the extras, builds the photo grid, merges earlier approved attachments
 * into it, then wires the URL field, whose watcher rechecks the link and the send button on each
 * edit. The photos list is shared by the grid adapter, the gallery result handler, the delete
 * dialog and the send path. It ends with the placeholder entry, and real photos are inserted
 * before it. Sending compresses and uploads newly picked images first, then submits the link with
 * the joined attachment IDs and finishes on success.
 */
package com.ralrofen.module_center.social_badges

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SocialBadgesAttachmentEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SocialMediaCertificationEvent
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.net.ApiService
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
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoStoryGalleryAdapter
import com.ralrofen.common.R as CommonR

import java.io.File

@Route(path = "/tabAppCenter/socialMediaBadgesDetail")
class SocialMediaBadgesDetailActivity : BaseActivity() {

    private val tipContent by bind<TextView>(R.id.tv_badges_content)
    private val socialMediaUrl by bind<EditText>(R.id.et_network_content)
    private val recyclerPicture by bind<RecyclerView>(R.id.recycler_picture)
    /**
     * Real paths are inserted at lastIndex, before the placeholder entry, so lastIndex equals the
     * number of real photos; e.g. ["a.jpg", placeholder] has lastIndex 1.
     */
    private var photos = mutableListOf<String>("photo_placeHolder")
    /**
     * Snapshot of photos once the approved pictures are merged in; checkSendEnable compares
     * against it to tell whether the photo set has changed.
     */
    private var photosBefore = mutableListOf<String>("photo_placeHolder")//原图
    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    private val tvAddPhotoTitle by bind<TextView>(R.id.add_photo_title)
    private val btnSend by bind<Button>(R.id.btn_send)
    private val urlTips by bind<TextView>(R.id.url_tips)

    private var title = ""//小标题
    private var tip = ""//说明文字
    private var itemType: String = ""// 认证媒体类型
    private var itemUrl: String = ""//认证媒体连接url
    private var itemStatus: String = ""//认证状态状态未认证-1、审核中0、认证成功1、认证失败2
    /**
     * deleteTip removes entries from this list by grid index, so these entries must sit first in
     * photos, in the same order.
     */
    internal var attachment = mutableListOf<SocialBadgesAttachmentEntity>()//已通过认证的照片

    override fun getLayoutId() = R.layout.activity_social_media_badges_detail

    override fun initView() {
        // title is also the key for every per-platform branch below. It is compared with localized
        // string resources, so a title matching none of them makes every URL check fail and the
        // send button stays disabled.
        title = intent.getStringExtra("ITEM_NAME").orEmpty()
        tip = intent.getStringExtra("ITEM_TIP").orEmpty()
        itemType = intent.getStringExtra("ITEM_TYPE").orEmpty()
        itemUrl = intent.getStringExtra("ITEM_URL").orEmpty()
        itemStatus = intent.getStringExtra("ITEM_STATUS").orEmpty()
        attachment = intent.getParcelableArrayListExtra<SocialBadgesAttachmentEntity>("ITEM_ATTACHMENTS") ?: mutableListOf()
        // Earlier attachments are kept only for an approved badge; for any other status the user
        // starts with an empty photo set.
        attachment = if (itemStatus == "1") attachment else mutableListOf()
        // Starts at zero; initBeforePicture overwrites it when approved pictures are merged in.
        tvAddPhotoTitle.text = string(CommonR.string.screenshots_0_4, 0)
        toolbar.left(CommonR.drawable.icon_back).click {
            finish()
        }
        toolbar.center(title.uppercase())
        //文字说明
        tipContent.text = tip
        //图片认证
        initPicture()
        //历史图片
        initBeforePicture()
        //链接认证
        initInputUrl()
        // sendSocialVerify acts only for statuses 1, 2 and -1; for 0 or any other value the click
        // does nothing.
        btnSend.click {
            sendSocialVerify()
        }
    }

    //链接输入框
    private fun initInputUrl() {
        socialMediaUrl.run {
            // The hint uses the lowercased platform title as a sample domain; tiktok gets an
            // @-prefixed handle, and the other option fills both slots with xxx.
            hint = when (title) {
                string(CommonR.string.social_media_badges_other) -> {
                    string(CommonR.string.social_media_badges_detail_url_hint, "xxx", "xxx")
                }

                string(CommonR.string.social_media_badges_tiktok) -> {
                    string(
                        CommonR.string.social_media_badges_detail_url_hint,
                        title.lowercase(),
                        "@xxx"
                    )
                }

                else -> {
                    string(CommonR.string.social_media_badges_detail_url_hint, title.lowercase(), "xxx")
                }
            }
            // Emoji characters are rejected, and the link is capped at 300 characters.
            filters = arrayOf(
                EmojiInputFilter(),
                InputFilter.LengthFilter(300),
            )
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    urlTips.visible(
                        !(s?.length == 0) && !(checkInputUrl(s.toString()) && URLUtil.isNetworkUrl(s.toString()))
                    )
                    checkSendEnable()
                }
            })
            // Only an approved link that still carries the platform prefix is prefilled. The
            // watcher is attached above, so setText also runs the warning check and
            // checkSendEnable for the prefilled value.
            if (itemStatus == "1" && checkBeforeUrl()) {
                setText(subStringUrlAfter(itemUrl))
            }
            keepOriginTextSize(14f)
        }
    }

    private fun initBeforePicture() {
        // Approved attachment URLs are inserted before the placeholder in both lists, so
        // photosBefore equals photos until the user adds or deletes a picture; e.g. two
        // attachments give [u1, u2, placeholder] and a count of 2.
        if (itemStatus == "1" && attachment.isNotEmpty()) {
            attachment.forEach {
                photos.add(photos.lastIndex, it.url)
                photosBefore.add(photosBefore.lastIndex, it.url)
            }
            photoAdapter?.setList(photos)
            tvAddPhotoTitle.text = string(CommonR.string.screenshots_0_4, photos.lastIndex)
        }
    }

    private fun sendSocialVerify() {
        when (itemStatus) {
            "1" -> {
                // Only entries that exist as local files are uploaded. The placeholder and the
                // earlier approved entries, which deleteTip also treats as non-files, are dropped
                // here and resent through attachment instead.
                val photosView = photos
                    .filter { File(it).isFile }
                    .filter { it != "photo_placeHolder" && File(it).isFile }
                when {
                    photos.isNotEmpty() && photosView.isNotEmpty() -> {
                        showLoading()
                        // Compression runs first, and its callback builds the multipart body; the
                        // uploaded PhotoEntity list then goes to sendCertification together with
                        // the approved attachments that were not deleted.
                        CompressorPhoto().startByBody(this, photosView) {
                            ApiService.api.uploadFile(it.build().parts)
                                .compose(RxUtil.ioMain())
                                .subscribe(HttpResultSubscriber(
                                    this,
                                    {
                                        dismissLoading()
                                        sendCertification(it, attachment)
                                    },
                                    { err ->
                                        ToastUtils.textToast(err.message)
                                        dismissLoading()
                                    }
                                ))
                        }
                    }

                    else -> {
                        // No new local pictures: resubmit the link with only the remaining
                        // approved attachments.
                        sendCertification(null, attachment)
                    }
                }
            }

            "2", "-1" -> {
                // Rejected or never verified: attachment was cleared in initView, so only newly
                // picked files are uploaded and sent.
                val photosView = photos
                    .filter { it != "photo_placeHolder" && File(it).isFile }
                when {
                    photos.isNotEmpty() && photosView.isNotEmpty() -> {
                        showLoading()
                        CompressorPhoto().startByBody(this, photosView) {
                            ApiService.api.uploadFile(it.build().parts)
                                .compose(RxUtil.ioMain())
                                .subscribe(HttpResultSubscriber(
                                    this,
                                    {
                                        dismissLoading()
                                        sendCertification(it, null)
                                    },
                                    { err ->
                                        ToastUtils.textToast(err.message)
                                        dismissLoading()
                                    }
                                ))
                        }
                    }

                    else -> {
                        sendCertification(null, null)
                    }
                }
            }
        }
    }

    //发送认证数据
    internal fun sendCertification(
        photoEntity: List<PhotoEntity>?, beforeAttachmentEntity: List<SocialBadgesAttachmentEntity>?,
    ) {
        // Uploaded IDs come first, then the earlier approved ones; e.g. uploaded [a1] and approved
        // [b2, b3] give "a1,b2,b3", and no photos at all give an empty string.
        val listAll = mutableListOf<String?>()
        if (!(photoEntity == null || photoEntity.isEmpty())) {
            listAll.addAll(photoEntity.map { it.attachId })
        }
        if (!(beforeAttachmentEntity == null || beforeAttachmentEntity.isEmpty())) {
            listAll.addAll(beforeAttachmentEntity.map { it.attach_id })
        }
        val attachIds = listAll.joinToString(",")
        // Trimmed the same way as in checkSendEnable, so the value sent is the value that was
        // validated.
        val socialUrl = socialMediaUrl.text.trim().toString()
        ApiService.api.submitSocialBadges(
            socialUrl,
            attachIds,
            itemType
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(null, {
                // On success an event is posted on the event bus, then the screen closes; on
                // failure the screen stays open with a toast.
                EventBusHelper.post(SocialMediaCertificationEvent())
                finish()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    //检查发送按钮是否可用
    private fun checkSendEnable() {
        val socialUrl = socialMediaUrl.text.trim().toString()
        // Requires a change, either a link different from the earlier one or a photo set differing
        // from photosBefore, plus a non-empty http(s) link that passes checkInputUrl. A photo
        // change alone cannot enable sending while the link is invalid, and an approved badge left
        // untouched stays disabled.
        btnSend.isEnabled =
            (itemUrl != socialUrl || photos != photosBefore) &&
                    socialUrl.isNotEmpty() &&
                    URLUtil.isNetworkUrl(socialUrl) &&
                    checkInputUrl(socialUrl)
    }

    //之前提交的链接是否满足条件
    private fun checkBeforeUrl(): Boolean {
        when (title) {
            string(CommonR.string.social_media_badges_tiktok) -> {
                if (itemUrl.startsWith("https://www.tiktok.com/")) {
                    return true
                }
            }

            string(CommonR.string.social_media_badges_facebook) -> {
                if (itemUrl.startsWith("https://www.facebook.com/")) {
                    return true
                }
            }

            string(CommonR.string.social_media_badges_youtube) -> {
                if (itemUrl.startsWith("https://www.youtube.com/")) {
                    return true
                }
            }

            string(CommonR.string.social_media_badges_twitter) -> {
                if (itemUrl.startsWith("https://www.twitter.com/")) {
                    return true
                }
            }

            string(CommonR.string.social_media_badges_instagram) -> {
                if (itemUrl.startsWith("https://www.instagram.com/")) {
                    return true
                }
            }

            string(CommonR.string.social_media_badges_other) -> {
                if (itemUrl.startsWith("https://www.")) {
                    return true
                }
            }
        }
        return false
    }

    //输入的链接是否满足条件
    private fun checkInputUrl(url: String): Boolean {
        when (title) {
            string(CommonR.string.social_media_badges_tiktok) -> {
                if (url.startsWith("https://www.tiktok.com/") && url.length > 23) {
                    return true
                }
            }

            string(CommonR.string.social_media_badges_facebook) -> {
                if (url.startsWith("https://www.facebook.com/") && url.length > 25) {
                    return true
                }
            }

            string(CommonR.string.social_media_badges_youtube) -> {
                if (url.startsWith("https://www.youtube.com/") && url.length > 24) {
                    return true
                }
            }

            string(CommonR.string.social_media_badges_twitter) -> {
                if (url.startsWith("https://www.twitter.com/") && url.length > 24) {
                    return true
                }
            }

            string(CommonR.string.social_media_badges_instagram) -> {
                if (url.startsWith("https://www.instagram.com/") && url.length > 26) {
                    return true
                }
            }

            string(CommonR.string.social_media_badges_other) -> {
                if (url.startsWith("https://www.") && url.length > 12) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns the link unchanged when it carries the platform prefix and an empty string
     * otherwise; initInputUrl calls it only after checkBeforeUrl has passed.
     */
    private fun subStringUrlAfter(url: String): String {
        when (title) {
            string(CommonR.string.social_media_badges_tiktok) -> {
                if (url.startsWith("https://www.tiktok.com/")) {
                    return url
                }
            }

            string(CommonR.string.social_media_badges_facebook) -> {
                if (url.startsWith("https://www.facebook.com/")) {
                    return url
                }
            }

            string(CommonR.string.social_media_badges_youtube) -> {
                if (url.startsWith("https://www.youtube.com/")) {
                    return url
                }
            }

            string(CommonR.string.social_media_badges_twitter) -> {
                if (url.startsWith("https://www.twitter.com/")) {
                    return url
                }
            }

            string(CommonR.string.social_media_badges_instagram) -> {
                if (url.startsWith("https://www.instagram.com/")) {
                    return url
                }
            }

            string(CommonR.string.social_media_badges_other) -> {
                if (url.startsWith("https://www.")) {
                    return url
                }
            }
        }
        return ""
    }

    private fun initPicture() {
        // The adapter receives the shared photos list and the four-photo limit; the add action
        // opens the gallery, and delete asks for confirmation first.
        photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS, true).also {
            it.setList(photos)
            it.setAddItemClick {
                jumpAddPhoto()
            }
            it.setDeleteClick { path, index ->
                deleteTip(path, index)
            }
        }
        recyclerPicture.layoutManager = GridLayoutManager(this, 3)
        recyclerPicture.adapter = photoAdapter
        recyclerPicture.addGridItemDecoration(10.dp2Px(), 10.dp2Px())
    }

    private fun jumpAddPhoto() {
        // Remaining slots; e.g. one real photo (lastIndex 1) leaves 4 - 1 = 3 selectable images.
        val maxCount = MAX_SELECT_PHOTOS - photos.lastIndex
        PermissionHelper.requestByPhoto(this) {
            // Request code 10001 is the one onActivityResult routes to handelResult; select_type 1
            // asks for images, the type handelResult accepts.
            go("/common/gallery", this, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", maxCount)
                withIntegerArrayList("select_type", arrayListOf(1))
                withBoolean("trimmable", true)
            }
        }
    }

    private fun deleteTip(path: String, index: Int) {
        val tip = string(R.string.label_delete_photo_tip)
        val cancel = string(CommonR.string.label_cancel)
        val confirm = string(CommonR.string.label_yes)
        CustomAlertDialog(this, message = tip, cancelBtn = cancel, confirmBtn = confirm,
            confirmEvent = {
                if (itemStatus != "1") {
                    photoAdapter?.remove(path)
                    photos.remove(path)
                }
                if (itemStatus == "1" && attachment.isNotEmpty()) {
                    // For an approved badge, a non-file entry is an earlier attachment, so it is
                    // also removed from attachment at the same index. This relies on
                    // initBeforePicture having placed those entries first in photos, in attachment
                    // order; photos[index] is read before the removal.
                    if (File(photos[index]).isFile) {
                        photoAdapter?.remove(path)
                        photos.remove(path)
                    } else {
                        photoAdapter?.remove(path)
                        photos.remove(path)
                        attachment.removeAt(index)
                    }
                } else {
                    photoAdapter?.remove(path)
                    photos.remove(path)
                }
                tvAddPhotoTitle.text = string(CommonR.string.screenshots_0_4, photos.size  - 1)
                checkSendEnable()
            }).show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            10001 -> {
                // A cancelled pick leaves the grid unchanged.
                if (resultCode == RESULT_OK) {
                    handelResult(data)
                }
            }
        }
    }

    private fun handelResult(data: Intent?) {
        val bundle = data?.extras
        val selected =
            if (data == null || bundle == null) null else bundle.getParcelableArrayList<AssetEntity>(
                "selected_assets"
            )
        // Missing data, a missing bundle or an empty selection leaves the grid unchanged.
        if (selected.isNullOrEmpty()) return
        // Only the first asset's type decides the branch; type 1 is an image, and any other type
        // is ignored.
        when (selected.first().type) {
            // 图片类型
            1 -> {
                selected.forEach {
                    // Duplicates are skipped with a toast; each new path goes before the
                    // placeholder.
                    if (photos.contains(it.path)) {
                        ToastUtils.textToast(CommonR.string.moment_photo_has_exist)
                    } else {
                        photos.add(photos.lastIndex, it.path)
                    }
                    photoAdapter?.setList(photos)
                }
                photoAdapter?.setList(photos)
                // The count and the send button are refreshed because photos now differs from
                // photosBefore.
                tvAddPhotoTitle.text = string(CommonR.string.screenshots_0_4, photos.lastIndex)
                checkSendEnable()
            }
        }
    }

    companion object {
        /**
         * Shared by the adapter's limit and the remaining-slot calculation in jumpAddPhoto.
         */
        const val MAX_SELECT_PHOTOS = 4
    }
}
