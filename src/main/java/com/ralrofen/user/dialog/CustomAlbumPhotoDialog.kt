/*
 * Shows the photos of one custom album from the current user in a full-screen pager, and lets the
 * user crop, re-caption or delete the photo on the current page. The init block copies the album's
 * photos into photoList, and the pager adapter is built over that list. Each edit goes through a
 * server call, and its result is written both to photoList and to the album held by UserManager.
 * The dialog listens for ClipPhotoEvent only between show and dismiss, because it registers with
 * the event bus in show and unregisters in dismiss.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.EditPhotoEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.appendUrlSuffix
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryPhotoAdapter
import com.ralrofen.user.view.UploadingPopup
import okhttp3.MultipartBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The album is looked up by customAlbumId. If photoId is not empty, it picks the starting page;
 * otherwise defaultPosition does.
 */
class CustomAlbumPhotoDialog(private val fragment: BaseFragment, private val customAlbumId: Int, private val defaultPosition: Int = 0, private val photoId:String="") : Dialog(fragment.requireContext(), com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg) {

    private val photoViewpager by bind<ViewPager2>(R.id.photo_viewpager)
    private val tvIndicator by bind<TextView>(R.id.tv_indicator)
    private val ivClose by bind<ImageView>(R.id.iv_dismiss_gallery)
    private val ivMore by bind<ImageView>(R.id.ivMore)
    /**
     * This list is passed to GalleryPhotoAdapter, and pager positions index into it. If no album
     * matches customAlbumId, it stays empty.
     */
    private val photoList = ArrayList<PhotoEntity>()
    private lateinit var mAdapter: GalleryPhotoAdapter
    private lateinit var loadingDialog: LoadingDialog
    private var uploadingPopup: UploadingPopup? = null
    private var partLis: List<MultipartBody.Part>? = null
    /**
     * Kept in a field so the upload popup's close callback can dispose the request that is
     * running.
     */
    private var uploadPictureSubscriber: HttpResultSubscriber<List<PhotoEntity>>? = null

    init {
        // If there is no user, no custom albums or no matching id, this gives null and no photos
        // are added.
        val customAlbum = UserManager.getInstance().user?.customAlbum?.firstOrNull {
            it.id == customAlbumId
        }
        customAlbum?.let {
            it.photos.forEach {
                photoList.add(it)
            }
        }
        loadingDialog = LoadingDialog(fragment.requireContext())
        mAdapter = GalleryPhotoAdapter(R.layout.item_gallery_photo, photoList,fragment)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_custom_album_photo)
        initViewPager()
        initListener()
        // When photoId matches no attachId, the indicator and start page are not set here, and the
        // pager opens at its default item.
        if (photoId.isNotEmpty()) {
            val index = photoList.indexOfFirst {
                it.attachId==photoId
            }
            if(index>=0){
                initTypeIcon(index)
                setCurrentPosition(index)
            }

        } else {
            initTypeIcon(defaultPosition)
            setCurrentPosition(defaultPosition)
        }

    }

    private fun initTypeIcon(position: Int) {
        setIndicator(position + 1)
        // With a single photo the "n / total" text is hidden.
        tvIndicator.visible(photoList.size > 1)
    }

    private fun initViewPager() {
        photoViewpager.adapter = mAdapter
        photoViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // This runs before the empty check, so the indicator still refreshes after the
                // last photo is removed.
                initTypeIcon(position)
                if (photoList.isEmpty()) return
                // The more button is hidden for the avatar photo unless the need_photo_crop
                // resource is true.
                if (photoList[position].avatar && !boolean__4(com.ralrofen.common.R.bool.need_photo_crop)) {
                    ivMore.gone()
                } else {
                    ivMore.visible()
                }
            }
        })
    }

    private fun initListener() {
        ivClose.click { dismiss() }
        ivMore.click {
            moreAction()
        }
    }

    private fun moreAction() {
        // The menu items are added in the order crop, caption, delete. Each action reads the
        // pager's current item again when it runs.
        val builder = MoreDialog.Builder(context)
        val galleryPhotoEntity = photoList[photoViewpager.currentItem]
        // The label reads "add" only when both the approved and the pending caption are empty.
        val captionText = if (galleryPhotoEntity.about.isEmpty() && galleryPhotoEntity.aboutPending.isEmpty()) string(com.ralrofen.common.R.string.add_caption).uppercase() else string(com.ralrofen.common.R.string.edit_caption).uppercase()
        val editCaptionItem = Pair<MoreDialog.Item, () -> Unit>(MoreDialog.Item(com.ralrofen.common.R.drawable.icon_edit_caption, captionText), {
            val position = photoViewpager.currentItem
            val photoEntity = photoList[position]
            editCaption(photoEntity)
        })
        val deletePhotoItem = Pair<MoreDialog.Item, () -> Unit>(MoreDialog.Item(com.ralrofen.common.R.drawable.icon_delete, string(R.string.delete_photo).uppercase()), {
            showDeleteDialog()
        })
        val cropPhotoItem = Pair<MoreDialog.Item, () -> Unit>(MoreDialog.Item(com.ralrofen.common.R.drawable.icon_crop_photo, string(R.string.crop_photo).uppercase()), {
            jumpEditPhoto()
        })
        builder.addItem(cropPhotoItem)
        builder.addItem(editCaptionItem)
        builder.addItem(deletePhotoItem)
        builder.cancelButton().build().show()
    }

    private fun jumpEditPhoto() {
        // The editor route opens only after the photo permission request calls back. It gets the
        // current photo's URL, original URL, attachId and avatar flag.
        PermissionHelper.requestByPhoto(fragment.requireActivity()) {
            val position = photoViewpager.currentItem
            val oldPath = photoList[position].url
            val attachId = photoList[position].attachId
            val isAvatar = photoList[position].avatar
            ARouter.getInstance().build("/common/editPhoto").withString("edit_photo_url", oldPath)
                    .withString("edit_photo_attachId", attachId).withInt("edit_photo_type", 15).withBoolean("edit_face_rect", isAvatar).withString("edit_photo_origin_url", photoList[position].originalUrl).navigation()
        }
    }


    private fun editCaption(photoEntity: PhotoEntity) {
        // The dialog is pre-filled with the approved caption, or with the pending one when no
        // caption is approved yet.
        val hint = if (photoEntity.about.isEmpty()) photoEntity.aboutPending else photoEntity.about
        val captionText = if (photoEntity.about.isEmpty() && photoEntity.aboutPending.isEmpty()) string(com.ralrofen.common.R.string.add_caption).uppercase() else string(com.ralrofen.common.R.string.edit_caption).uppercase()
        EditProfileContentDialog(context, captionText, 300, 0, content = hint, contentHint = string(R.string.edit_caption_hint), onSaveCallback = { newCaption ->
            if (newCaption.trimEnd() != photoEntity.about.trimEnd()) {
                val params = mapOf("about" to newCaption, "attachId" to photoEntity.attachId)
                showLoading()
                // On success the caption is written to the entity shown in the pager. It is also
                // written to the matching photo, found by attachId, in the UserManager album, so
                // both copies agree.
                ApiService.api.updatePhotoInfo(params).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onNext = {
                    val position = photoViewpager.currentItem
                    photoEntity.about = newCaption
                    mAdapter.notifyItemChanged(position)

                    val customAlbum = UserManager.getInstance().user?.customAlbum?.firstOrNull {
                        it.id == customAlbumId
                    }
                    val itemPhoto = customAlbum?.photos?.firstOrNull {
                        it.attachId==photoEntity.attachId
                    }
                    itemPhoto?.about=photoEntity.about
                }, onError = {
                    ToastUtils.textToast(it.message)
                }, onFinish = { dismissLoading() }))
            }
        }).show()
    }

    private fun deletePhoto() {
        showLoading()
        // The position is captured before the request, so the item removed later is the one that
        // was on screen when delete was confirmed.
        val position = photoViewpager.currentItem
        ApiService.api.deletePhoto(photoList[position].attachId).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onNext = {
            try {
                mAdapter.removeAt(position)
                // The index of the removed photo is compared with the new size. For example, with
                // 3 photos, deleting index 2 leaves size 2, which equals 2, so there is no refresh
                // here; deleting index 0 leaves size 2, which is not 0, so the indicator is
                // recomputed from currentItem + 1.
                val photoNumChange = mAdapter.data.size != position
                if (photoNumChange) {
                    setIndicator()
                }
                val customAlbum = UserManager.getInstance().user?.customAlbum?.firstOrNull {
                    it.id == customAlbumId
                }
                // The UserManager album is cut at the same index. This depends on its order
                // matching photoList, which the init block copied in order.
                customAlbum?.photos?.removeAt(position)
                EventBusHelper.post(DeletePhotoEvent(15))
                // The dialog closes itself once no photos are left.
                if (photoList.isEmpty()) dismiss()

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }, onError = {
            ToastUtils.textToast(it.message)
        }, onFinish = { dismissLoading() }))
    }

    /**
     * 删除图片提示框。
     */
    private fun showDeleteDialog() {
        // Only the right-hand "yes" button starts the delete request.
        CustomAlertDialog(context, content = string(R.string.Delete_photo_tip), leftText = string(com.ralrofen.common.R.string.label_cancel), rightText = string(com.ralrofen.common.R.string.label_YES), rightAction = { deletePhoto() }).show()
    }

    private fun setCurrentPosition(position: Int) {
        photoViewpager.setCurrentItem(position, false)
    }

    private fun setIndicator(index: Int? = null) {
        // With no index given, the pager's zero-based item is shifted to one-based. For example,
        // item 0 of 4 shows "1 / 4".
        val currentIndex = index ?: (photoViewpager.currentItem + 1)
        tvIndicator.text = "$currentIndex / ${photoList.size}"
    }

    private fun uploadPhoto() {
        // The subscriber is created before the null check, so a retry builds a fresh one each
        // time. Success moves the popup to 1 of 1, and an error marks it failed.
        uploadPictureSubscriber = HttpResultSubscriber(fragment, onNext = {
            showUploadStatus(true)
        }, onError = {
            showUploadStatus(isFailed = true)
        })
        // Nothing is uploaded unless partLis holds the multipart body.
        if (partLis == null) return
        showUploadStatus()
        ApiService.api.uploadPicture(partLis!!).compose(RxUtil.ioMain()).subscribe(uploadPictureSubscriber)
    }

    private fun showUploadStatus(isSuccess: Boolean = false, isFailed: Boolean = false) {
        // The popup is built once and reused. Retry calls uploadPhoto again, and close disposes
        // the current subscriber.
        uploadingPopup = uploadingPopup ?: UploadingPopup(fragment.activity, onRetryCallback = {
            uploadPhoto()
        }, onCloseCallback = {
            uploadPictureSubscriber?.dispose()
        })
        uploadingPopup?.setFailed(isFailed, true)

        // Progress shows as 0 of 1 until success, then as 1 of 1, anchored to this dialog's decor
        // view.
        uploadingPopup?.show(if (isSuccess) 1 else 0, 1, window?.decorView)

    }

    private fun showLoading() {
        loadingDialog.show()
    }

    private fun dismissLoading() {
        loadingDialog.dismiss()
    }

    override fun show() {
        super.show()
        // Registering after super.show() means events are received only while the dialog is
        // visible.
        EventBusHelper.register(this)
    }


    override fun dismiss() {
        // Unregistering comes first, so no event reaches the views while the dialog is being torn
        // down.
        EventBusHelper.unregister(this)
        super.dismiss()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClipPhotoEvent(event: ClipPhotoEvent) {
        val index = photoViewpager.currentItem
        // The clip always applies to the page now on screen. Photos whose type is not 1002 get
        // appendUrlSuffix on their URL, and type 1002 photos have useCache cleared instead.
        if (photoList[index].type != 1002) {
            photoList[index].url = appendUrlSuffix(photoList[index].url)
        } else
            photoList[index].useCache = false
        photoList[index].cropInfo = ""
        // The crop info is cleared, and the "://pic" host prefix in the URL is replaced with
        // "://s3" before the page is redrawn.
        photoList[index].url= photoList[index].url.replace("://pic", "://s3")
        Flog.d("newPath:${photoList[index].url}---${photoList[index].useCache}")
        mAdapter.notifyItemChanged(index)

        // The updated entity is sent on the bus so other screens holding this photo can refresh.
        EventBusHelper.post(EditPhotoEvent(photoList[index]))
    }


}
