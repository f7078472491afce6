/*
 * Shows the signed-in user's own photos in a full-screen swipeable pager, and lets the user like,
 * comment on, caption, crop, filter, delete, move between public and private albums, or make a
 * photo the main one. The constructor's album type decides which of the cached user's albums fill
 * photoList. With NOT_TYPE it joins public, private and, when resource flags allow, luxury and pet
 * photos, and publicPhotoSize marks where the public block ends. Each action calls ApiService; on
 * success it edits the pager through mAdapter, mirrors the change in the user's album lists in
 * UserManager and posts an EventBus event. EventBus handlers run only between show and dismiss,
 * which register and unregister the dialog.
 */
package com.ralrofen.user.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.ChangeLuxuryPhotoToPublicEvent
import com.ralrofen.common.event.ChangePetPhotoToPublicEvent
import com.ralrofen.common.event.ChangePrivatePhotoToPublicEvent
import com.ralrofen.common.event.ChangePublicPhotoToPrivateEvent
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.DeleteProfilePhotoCommentEvent
import com.ralrofen.common.event.EditPhotoEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.SelectedAvatarPhotoEvent
import com.ralrofen.common.event.UpdateMainPhotoEvent
import com.ralrofen.common.event.UpdateProfileScoreEvent
import com.ralrofen.common.event.UpdateProfileStatusEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.appendUrlSuffix
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryPhotoAdapter
import com.ralrofen.user.view.UploadingPopup
import okhttp3.MultipartBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

/**
 * photoAlbumType NOT_TYPE builds the combined gallery; 1, 2, 5 and 12 load only user.photos,
 * privateAlbum, luxuryAlbum or petAlbum; any other value leaves photoList empty. A non-empty
 * photoId picks the starting page by attach id and takes priority over defaultPosition.
 */
class GalleryPhotoDialog(
    private val fragment: BaseFragment,
    val photoAlbumType: Int = NOT_TYPE,
    private val defaultPosition: Int = 0,
    private val photoId: String = "",
) : Dialog(fragment.requireContext(), LibsR.style.fullscreen_dialog_BlackBg) {
    /**
     * One loading dialog is shared by every network call through showLoading and dismissLoading,
     * so whichever call finishes first hides it.
     */
    private val loadingDialog: LoadingDialog = LoadingDialog(fragment.requireContext())
    /**
     * Set by reUploadAvatar and read and cleared by onPhotoUploadSuccessEvent. It decides whether
     * an uploaded photo replaces the avatar or joins the list.
     */
    private var cartoonAvatar = false
    /**
     * Parts from the last compressed avatar photo are kept here so the upload popup's retry can
     * call uploadPhoto again without compressing a second time.
     */
    internal var partLis: List<MultipartBody.Part>? = null
    /**
     * Held so the upload popup's cancel action can dispose the request that is in flight.
     */
    private var uploadPictureSubscriber: HttpResultSubscriber<List<PhotoEntity>>? = null
    /**
     * Created on first use in showUploadStatus and reused for later uploads.
     */
    private var uploadingPopup: UploadingPopup? = null

    /**
     * These views are bound lazily by id, so they can be touched only after setContentView has run
     * in onCreate.
     */
    val photoViewpager: ViewPager2 by bind(R.id.photo_viewpager)
    private val tvIndicator: TextView by bind(R.id.tv_indicator)
    private val ivClose: ImageView by bind(R.id.iv_dismiss_gallery)
    private val ivMore: ImageView by bind(R.id.ivMore)
    private val ivHeart: ImageView by bind(R.id.iv_heart)
    private val ivComment: ImageView by bind(R.id.iv_comment)
    private val tvLikeCount: TextView by bind(R.id.tv_like_count)
    private val tvCommentCount: TextView by bind(R.id.tv_comment_count)

    /**
     * Page order of the pager. deletePhoto and changePhotoType turn positions in this list into
     * indexes in the user's album lists, so its order must match the order init builds.
     */
    internal val photoList = mutableListOf<PhotoEntity>()

    /**
     * Number of public photos at the head of photoList in the combined gallery; it stays -1 for
     * other album types. Example: 3 public and 2 private photos give public pages 0 to 2 and
     * private pages 3 and 4.
     */
    internal var publicPhotoSize = -1

    /**
     * Kotlin runs property initializers and init blocks in textual order, so photoList is filled
     * here before mAdapter below is built from it.
     */
    init {
        when (photoAlbumType) {
            NOT_TYPE -> {
                // With no cached user the boundary is 0, and the let block below adds nothing.
                publicPhotoSize =  UserManager.instance.user?.photos?.size ?: 0
                UserManager.instance.user?.let { user ->
                    user.photos.forEach {
                        photoList.add(it)
                    }

                    user.privateAlbum.forEach { privateUrl ->
                        photoList.add(privateUrl)
                    }

                    // Luxury and pet photos are appended only when their resource flags are true.
                    // deletePhoto repeats the luxury check so its offsets match this order.
                    if (boolean(CommonR.bool.is_show_luxury_photo)) {
                        UserManager.instance.user?.luxuryAlbum?.forEach { luxuryUrl ->
                            photoList.add(luxuryUrl)
                        }
                    }
                    if (boolean(CommonR.bool.is_show_pet_photo)) {
                        UserManager.instance.user?.petAlbum?.forEach { luxuryUrl ->
                            photoList.add(luxuryUrl)
                        }
                    }
                }
            }
            // The single-album types copy one list, and publicPhotoSize keeps -1.
            1 -> {
                UserManager.instance.user?.let { user ->
                    user.photos?.forEach {
                        photoList.add(it)
                    }
                }
            }
            2 -> {
                UserManager.instance.user?.privateAlbum?.forEach { privateUrl ->
                    photoList.add(privateUrl)
                }
            }
            5 -> {
                UserManager.instance.user?.luxuryAlbum?.forEach { luxuryUrl ->
                    photoList.add(luxuryUrl)
                }
            }
            12 -> { UserManager.instance.user?.petAlbum?.forEach {
                photoList.add(it)
            } }
        }
    }

    /**
     * Built after init so the adapter receives the already filled list.
     */
    internal val mAdapter = GalleryPhotoAdapter(
        R.layout.item_gallery_photo,
        photoList,
        fragment
    )

    /**
     * Content is set first so the lazy view bindings resolve, then the adapter and listeners are
     * attached, then the start page is chosen. If photoId is not found, neither initTypeIcon nor
     * setCurrentPosition runs here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rootView = UIHelper.inflate(context, R.layout.dialog_gallery_photo)
        setContentView(rootView)
        initViewPager()
        initListener()
        if (photoId.isNotEmpty()) {
            val position = photoList.indexOfFirst { photoEntity -> photoEntity.attachId == photoId }
            if (position >= 0) {
                initTypeIcon(position)
                setCurrentPosition(position)
            }
        } else {
            initTypeIcon(defaultPosition)
            setCurrentPosition(defaultPosition)
        }
    }

    /**
     * Writes the 1-based indicator and adds a lock icon when the page is private. In the combined
     * gallery a page is private when it falls in [publicPhotoSize, publicPhotoSize +
     * privateAlbum.size). With 3 public and 2 private photos, pages 3 and 4 get the lock and page
     * 5, a luxury or pet photo, does not.
     */
    private fun initTypeIcon(currentPosition: Int) {
        setIndicator(currentPosition + 1)
        val isPrivatePhoto = when (photoAlbumType) {
            NOT_TYPE -> {
                val list = UserManager.instance.user?.privateAlbum
                    if (list != null) {
                        currentPosition >=publicPhotoSize && currentPosition < publicPhotoSize + list.size
                    } else {
                        false
                    }
            }
            2 -> {
                true
            }
            else -> {
                false
            }
        }
        // A single photo needs no "1 / 1" indicator, so the indicator is hidden when there is only
        // one page.
        tvIndicator.visible(photoList.size > 1)
        if (isPrivatePhoto) {
            val iconLock = context.drawable(CommonR.drawable.icon_profile_private_small_lock)
            // setCompoundDrawables draws using the drawable's own bounds, so they are set to a
            // 10dp square before it is attached.
            iconLock?.setBounds(0, 0, context.dimen(CommonR.dimen.size_10dp), context.dimen(CommonR.dimen.size_10dp))
            tvIndicator.setCompoundDrawables(iconLock, null, null, null)
        } else {
            tvIndicator.setCompoundDrawables( null, null, null, null)
        }
    }


    /**
     * Each page change refreshes the indicator, lock icon, like and comment counts and the More
     * button.
     */
    private fun initViewPager() {
        photoViewpager.adapter = mAdapter
        photoViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                initTypeIcon(position)
                photoComment(position)
                // Guards the index below, because the callback can still fire after the last photo
                // has been deleted.
                if (photoList.isEmpty()) {
                    return
                }
                // The avatar menu in moreAction adds items only when cropping is enabled, so the
                // button is hidden on the avatar otherwise. Without this it would open an empty
                // menu.
                if (photoList[position].avatar && !boolean(CommonR.bool.need_photo_crop)) {
                    ivMore.gone()
                } else {
                    ivMore.visible()
                }
            }
        })
    }

    /**
     * Shows the like and comment counts and the heart state for a position. Zero counts become
     * INVISIBLE rather than GONE, so the layout keeps its space.
     */
    private fun photoComment(position: Int) {
        if (photoList.isEmpty()) {
            return
        }
        // Negative positions are clamped to 0 before indexing.
        val currentPosition = maxOf(position, 0)
        val currentPhoto = photoList[currentPosition]
        if (currentPhoto.likeCnt > 0) {
            tvLikeCount.text = currentPhoto.likeCnt.toString()
            tvLikeCount.visibility = View.VISIBLE
        } else {
            tvLikeCount.visibility = View.INVISIBLE
        }

        if (currentPhoto.commentCnt > 0) {
            tvCommentCount.text = currentPhoto.commentCnt.toString()
            tvCommentCount.visibility = View.VISIBLE
        } else {
            tvCommentCount.visibility = View.INVISIBLE
        }

        ivHeart.isSelected = currentPhoto.liked == 1
    }

    private fun initListener() {
        ivClose.click {
            dismiss()
        }
        // The combined gallery uses the public menu for pages before publicPhotoSize. Every later
        // page, including luxury and pet photos, gets the type 2 menu.
        ivMore.click {
            val currentPosition = photoViewpager.currentItem
            if (photoAlbumType != NOT_TYPE) {
                moreAction(photoAlbumType)
            } else {
                if (currentPosition >=publicPhotoSize) {
                    moreAction(2)
                } else {
                    moreAction(1)
                }
            }
        }
        // Applies the like on screen first and then sends it. An already liked photo is ignored,
        // so this button never sends an unlike.
        ivHeart.click {
            val currentPhoto = photoList[photoViewpager.currentItem]
            if (currentPhoto.liked == 1) {
                return@click
            }
            currentPhoto.liked = 1
            currentPhoto.likeCnt += 1
            photoComment(photoViewpager.currentItem)

            likePhoto(currentPhoto,"upVote")
        }
        // Opens the comment screen for the current photo's attach id, but only while a user is
        // cached.
        ivComment.click {
            UserManager.instance.user?.let { user ->
                go("/user/photoComment") {
                    withString("key_attach_id", photoList[photoViewpager.currentItem].attachId)
                }
            }
        }
    }

    /**
     * On success it posts LikeUserPhotoEvent, which this dialog also receives. Because the photo
     * is already marked liked, that handler changes nothing. On failure it undoes the optimistic
     * like and count and redraws the current page.
     */
    private fun likePhoto(itemPhoto: PhotoEntity, type: String) {
        UserManager.instance.user?.let { user ->
            showLoading()
            ApiService.api.likeUserPhoto(user.userId,itemPhoto.attachId, type)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber<BooleanEntity>(
                        null,
                        { _ ->
                            EventBusHelper.post(LikeUserPhotoEvent(user, itemPhoto.attachId))
                        },
                        {
                            it.printStackTrace()
                            itemPhoto.liked = 0
                            itemPhoto.likeCnt -= 1
                            photoComment(photoViewpager.currentItem)
                        },
                        { dismissLoading() }
                    )
                )
        }
    }

    /**
     * Applies a like made elsewhere only when it targets the page on screen and that photo is not
     * yet marked liked, so a like already counted here is not counted twice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        if (event.attachId == photoList[photoViewpager.currentItem].attachId) {
            if (photoList[photoViewpager.currentItem].liked != 1) {
                ivHeart.isSelected = true
                photoList[photoViewpager.currentItem].likeCnt += 1
                photoList[photoViewpager.currentItem].liked = 1
                tvLikeCount.text = photoList[photoViewpager.currentItem].likeCnt.toString()
                tvLikeCount.visible()
            }
        }
    }

    /**
     * Builds every possible menu item as an item-to-action pair, then adds only those allowed for
     * the album type and the photo's avatar flag. The actions run only when an item is picked.
     */
    private fun moreAction(type: Int) {
        val moreDialog = MoreDialog.Builder(context)
        val moreRePhoto =
            MoreDialog.Item(
                CommonR.drawable.icon_reupload_photo,
                string(R.string.change_main_photo).uppercase()
            ) to {
                reUploadAvatar()
            }
        val moreSetDefault =
            MoreDialog.Item(
                CommonR.drawable.icon_set_default,
                string(R.string.default_photo).uppercase()
            ) to {
                showMakeMainPhoto()
            }
        val maksPrivate =
            MoreDialog.Item(
                CommonR.drawable.icon_move_photo,
                string(R.string.make_private).uppercase()
            ) to {
                makePrivate()
            }
        val maksPublic =
            MoreDialog.Item(
                CommonR.drawable.icon_move_photo,
                string(R.string.make_public).uppercase()
            ) to {
                makePublic()
            }
        // The label reads add caption when both about and the pending caption are empty, and edit
        // caption otherwise.
        val moreEdit =
            MoreDialog.Item(
                CommonR.drawable.icon_edit_caption,
                if (photoList[photoViewpager.currentItem].about.isEmpty() && photoList[photoViewpager.currentItem].aboutPending.isEmpty())
                    string(CommonR.string.add_caption)
                        .uppercase() else string(CommonR.string.edit_caption).uppercase()
            ) to {
                editCaption(photoList[photoViewpager.currentItem])
            }

        val photoFilter =
            MoreDialog.Item(CommonR.drawable.icon_photo, string(R.string.cartoonize_photo).uppercase()) to {
                goPhotoFilter(type)
            }
        val moreDelete =
            MoreDialog.Item(
                CommonR.drawable.icon_delete,
                string(R.string.delete_photo).uppercase()
            ) to {
                showDeleteDialog(type)
            }

        val cropPhoto =
            MoreDialog.Item(CommonR.drawable.icon_crop_photo, string(R.string.crop_photo).uppercase())  to {
                jumpEditPhoto(type)
            }
        // For a public avatar photo the menu offers re-upload, caption and crop, and only when
        // cropping is enabled. Any other public photo gets set-main, caption, optional crop, make
        // private, optional cartoon filter and delete.
        when (type) {
            1 -> {
                val addList = mutableListOf<Pair<MoreDialog.Item, () -> Unit>>()
                if (photoList[photoViewpager.currentItem].avatar) {
                    if (boolean(CommonR.bool.need_photo_crop)) {
                        addList.add(moreRePhoto)
                        addList.add(moreEdit)
                        addList.add(cropPhoto)
                    }
                } else {
                    addList.add(moreSetDefault)
                    addList.add(moreEdit)
                    if (boolean(CommonR.bool.need_photo_crop)) {
                        addList.add(cropPhoto)
                    }
                    addList.add(maksPrivate)
                    if (boolean(CommonR.bool.has_cartoon_feature)) {
                        addList.add(photoFilter)
                    }
                    addList.add(moreDelete)
                }
                addList.forEach {
                    moreDialog.addItem(it)
                }
            }
            // Non-public photos get caption, optional crop, make public and delete.
            2,5,12 -> {
                moreDialog
                    .addItem(moreEdit)
                    .apply {
                        if (boolean(CommonR.bool.need_photo_crop)) {
                            addItem(cropPhoto)
                        }
                    }
                    .addItem(maksPublic)
                    .addItem(moreDelete)
            }
        }
        // A cancel button is appended after the chosen items before the sheet is built and shown.
        moreDialog.cancelButton()
            .build()
            .show()
    }


    /**
     * Asks for confirmation with the hidden-profile dialog and passes its arguments on to
     * unHideProfile.
     */
    private fun unHide(showLoading: Boolean = false, successFun: (() -> Unit)? = null) {
        CustomAlertDialog.getHiddenProfileDialog(context) {
            unHideProfile(showLoading, successFun)
        }.show()
    }

    /**
     * Needs a cached user, since hiddenGender is read with !!. The privacy key depends on
     * hiddenGender: 1 or more uses the gender key, anything else the all key. Either way it is set
     * to 0. Loading is shown and hidden only when showLoading is true.
     */
    private fun unHideProfile(showLoading: Boolean = false, successFun: (() -> Unit)? = null) {
        if (showLoading) {
            showLoading()
        }
        val hiddenGender = UserManager.instance.user!!.hiddenGender
        ApiService.api.setProfilePrivacy(
            if (hiddenGender >= 1) "hidden_gender" else "hidden_all",
            0
        ).compose(
            RxUtil.ioMain()
        ).subscribe(HttpResultSubscriber<BooleanEntity>(null, { _ ->
            if (showLoading) {
                dismissLoading()
            }
            // The local flags are cleared and saved only after the server accepts the change, and
            // successFun runs after the status event is posted.
            UserManager.instance.user?.apply {
                this.hiddenGender = 0
                hidden = 0
                UserManager.instance.saveUser()
            }
            EventBusHelper.post(UpdateProfileStatusEvent())
            successFun?.invoke()
        }, { _ ->
            if (showLoading) {
                dismissLoading()
            }
        }))
    }

    /**
     * Passes the current photo's URL, attach id, caption and the menu type to the filter screen.
     */
    private fun goPhotoFilter(type: Int) {
        go("/user/photoFilter") {
            photoList[photoViewpager.currentItem].apply {
                withString("photoPath", url)
                withString("attachId", attachId)
                withString("caption", about)
                withInt("photo_type", type)
            }
        }
    }

    /**
     * The public album's limit is checked against user.photos.size, but it uses the same
     * private_album_num resource as makePrivate. At the limit a toast is shown instead of the
     * confirmation.
     */
    private fun makePublic() {
        UserManager.instance.user?.let { user ->
            val photoNumber = user.photos.size
            if (photoNumber < context
                    .int(CommonR.integer.private_album_num)
            ) {
                showMakePublicPhoto()
            } else {
                ToastUtils.textToast(string(CommonR.string.image_selector_many))
            }
        }
    }

    /**
     * Only proceeds to the confirmation while privateAlbum is under private_album_num entries.
     */
    private fun makePrivate() {
        UserManager.instance.user?.let { user ->
            val photoNumber = user.privateAlbum.size
            if (photoNumber < context
                    .int(CommonR.integer.private_album_num)
            ) {
                showMakePrivatePhoto()
            } else {
                ToastUtils.textToast(string(CommonR.string.image_selector_many))
            }
        }
    }

    /**
     * The current page is read inside the permission callback, so the photo sent is the one on
     * screen once permission is granted. The avatar flag is sent as edit_face_rect.
     */
    private fun jumpEditPhoto(type: Int) {
        PermissionHelper.requestByPhoto(fragment.requireActivity()) {
            photoViewpager.currentItem.let { currentItem ->
                val url = photoList[currentItem].url
                val attachId = photoList[currentItem].attachId
                val changeType = type
                val avatar = photoList[currentItem].avatar
                ARouter.getInstance().build("/common/editPhoto")
                    .withString("edit_photo_url", url)
                    .withString("edit_photo_attachId", attachId)
                    .withInt("edit_photo_type", changeType)
                    .withBoolean("edit_face_rect", avatar)
                    .withString("edit_photo_origin_url", photoList[currentItem].originalUrl)
                    .navigation()
            }
        }
    }

    /**
     * The editor opens with about, or aboutPending when about is empty. A saved caption is stored
     * in aboutPending, not about. An empty save leaves aboutPending as it was, though the request
     * is still sent.
     */
    private fun editCaption(photoEntity: PhotoEntity) {
        EditProfileContentDialog(
            context,
            if (photoEntity.about.isEmpty() && photoEntity.aboutPending.isEmpty()) string(CommonR.string.add_caption)
                .uppercase() else string(CommonR.string.edit_caption).uppercase(),
            300,
            0,
            photoEntity.about.ifEmpty { photoEntity.aboutPending },
            string(R.string.edit_caption_hint),
            onSaveCallback = { about ->
                showLoading()
                ApiService.api.updatePhotoAbout(photoEntity.attachId, about)
                    .compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(null, {
                            if (about.isNotEmpty()) {
                                photoEntity.aboutPending = about
                            }
                        }, { it.printStackTrace() }, { dismissLoading() })
                    )
            })
            .show()
    }

    /**
     * The position is captured before the request, so the result removes the page that was current
     * when delete was confirmed.
     */
    private fun deletePhoto(type: Int) {
        showLoading()
        val currentPhotoPosition = photoViewpager.currentItem
        ApiService.api.deletePhoto(photoList[currentPhotoPosition].attachId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(null, {
                    try {
                        mAdapter.removeAt(currentPhotoPosition)
                        if(currentPhotoPosition != mAdapter.data.size) {
                            setIndicator()
                        }
                        // Counts are shown for the page that now fills the deleted slot, or for
                        // the one before it when the last page was removed. Example: with 4
                        // photos, deleting index 3 leaves 3 photos and shows index 2.
                        if(currentPhotoPosition != mAdapter.data.size) {
                            photoComment(currentPhotoPosition)
                        } else {
                            photoComment(currentPhotoPosition - 1)
                        }
                        when (photoAlbumType) {
                            1 -> {
                                UserManager.instance.user?.photos?.removeAt(
                                    currentPhotoPosition
                                )
                            }
                            2 -> {
                                UserManager.instance.user?.privateAlbum?.removeAt(
                                    currentPhotoPosition
                                )
                            }
                            5 -> {
                                UserManager.instance.user?.luxuryAlbum?.removeAt(
                                    currentPhotoPosition
                                )
                            }
                            12 -> {
                                UserManager.instance.user?.petAlbum?.removeAt(
                                    currentPhotoPosition
                                )
                            }
                            // In the combined gallery, positions at or after publicPhotoSize map
                            // to privateAlbum, then luxuryAlbum and petAlbum, at an offset. With 3 public photos, deleting
                            // position 4 removes privateAlbum index 1. Deleting a public photo
                            // moves the boundary down by one.
                            NOT_TYPE -> {
                                // Private photos follow the public ones in the combined gallery
                                if(currentPhotoPosition + 1 > publicPhotoSize) {
                                    // The luxury block is counted only when its flag is on,
                                    // matching init. Example: 2 private and 1 luxury photo, index
                                    // 3 (3 - 2 - 1 = 0) removes petAlbum[0].
                                    UserManager.instance.user?.let { user ->
                                        val index = currentPhotoPosition - publicPhotoSize
                                        val privateSize = user.privateAlbum.size
                                        val luxurySize = if (boolean(CommonR.bool.is_show_luxury_photo)) user.luxuryAlbum?.size ?: 0 else 0
                                        when {
                                            index < privateSize -> user.privateAlbum.removeAt(index)
                                            index < privateSize + luxurySize -> user.luxuryAlbum?.removeAt(index - privateSize)
                                            else -> user.petAlbum?.removeAt(index - privateSize - luxurySize)
                                        }
                                    }
                                } else {
                                    UserManager.instance.user?.photos?.removeAt(
                                        currentPhotoPosition
                                    )
                                    // Keeps later positions lined up with the private block after
                                    // a public photo is removed.
                                    publicPhotoSize -= 1
                                }

                            }
                        }

                        // The menu type travels with the delete event, and a score update is
                        // requested after each delete.
                        EventBusHelper.post(DeletePhotoEvent(type = type))
                        EventBusHelper.post(UpdateProfileScoreEvent())
                        // Closes the viewer once no photos remain, which also unregisters it from
                        // EventBus.
                        if (photoList.isEmpty()) {
                            dismiss()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }, {
                    it.printStackTrace()
                }, { dismissLoading() })
            )

    }

    /**
     * type is the target album: 1 means public and 2 means private. The photo is taken before
     * removal. Outside the combined gallery it is only removed from the pager, because it no
     * longer belongs to the album shown.
     */
    private fun changePhotoType(type: Int) {
        showLoading()
        val position = photoViewpager.currentItem
        ApiService.api.changePhotoType(photoList[position].attachId, type)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                null,
                { _ ->
                    val photo = photoList[position]
                    mAdapter.removeAt(position)
                    when (type) {
                        1 -> {
                            if (photoAlbumType == NOT_TYPE) {
                                // publicPhotoSize is read after the removal, so it points just
                                // past the public block. Example: 3 public photos and a private
                                // photo at position 4 are removed and reinserted at 3, and the
                                // boundary becomes 4.
                                mAdapter.addData(publicPhotoSize, photo)
                                publicPhotoSize += 1
                            }
                            // The source album is not tracked, so the photo is removed from all
                            // three non-public lists and an event is posted for each.
                            UserManager.instance.user?.privateAlbum?.remove(photo)
                            UserManager.instance.user?.luxuryAlbum?.remove(photo)
                            UserManager.instance.user?.petAlbum?.remove(photo)
                            UserManager.instance.user?.photos?.add(photo)
                            EventBusHelper.post(
                                ChangePrivatePhotoToPublicEvent()
                            )
                            EventBusHelper.post(
                                ChangePetPhotoToPublicEvent()
                            )
                            EventBusHelper.post(
                                ChangeLuxuryPhotoToPublicEvent()
                            )
                        }
                        2 -> {
                            if (photoAlbumType == NOT_TYPE) {
                                // A photo made private goes to the end of the combined list, not
                                // to the end of the private block, and the public block shrinks by
                                // one.
                                mAdapter.addData(photo)
                                publicPhotoSize -= 1
                            }
                            UserManager.instance.user?.privateAlbum?.add(photo)
                            UserManager.instance.user?.photos?.remove(photo)
                            EventBusHelper.post(
                                ChangePublicPhotoToPrivateEvent()
                            )
                        }
                        5 -> {
                            UserManager.instance.user?.photos?.add(photo)
                            UserManager.instance.user?.luxuryAlbum?.remove(photo)
                            EventBusHelper.post(
                                ChangeLuxuryPhotoToPublicEvent()
                            )
                        }
                        12 -> {
                            UserManager.instance.user?.photos?.add(photo)
                            UserManager.instance.user?.petAlbum?.remove(photo)
                            EventBusHelper.post(
                                ChangePetPhotoToPublicEvent()
                            )
                        }
                    }
                    // Refreshed after every move, because the page count or the current page may
                    // have changed.
                    setIndicator()
                    // The counts follow the page shown after the move; the pager's item can
                    // still be one past the end until its next layout.
                    photoComment(minOf(photoViewpager.currentItem, photoList.size - 1))
                    if (photoList.isEmpty()) {
                        dismiss()
                    }
                }, { it.printStackTrace() }, { dismissLoading() })
            )

    }

    /**
     * Marks the combined gallery; the other album types are plain numbers.
     */
    companion object {
        const val NOT_TYPE = -1
    }

    /**
     * Confirms, then makes the current photo the main one with isDefault true, so avatarChange
     * moves it within user.photos.
     */
    private fun showMakeMainPhoto() {
        CustomAlertDialog(
            context = context,
            content = string(R.string.ask_set_main_photo),
            leftText = string(CommonR.string.label_cancel),
            rightText = string(CommonR.string.label_YES),
            rightAction = {
                photoViewpager.currentItem.let {
                    val photo = photoList[it]
                    setIsAvatar(isDefault = true, photoEntity = photo)
                }
            }).show()
    }

    /**
     * The flag makes the next upload success replace the avatar. The add-photo screen is asked to
     * send the edit-avatar event.
     */
    private fun reUploadAvatar() {
        PermissionHelper.requestByPhoto(fragment.requireActivity()) {
            cartoonAvatar = true
            go("/common/addPhoto") {
                withBoolean("isSendEditAvatarEvent", true)
            }
        }
    }

    /**
     * Here the left button continues and the right one cancels, the reverse of the main-photo and
     * delete dialogs.
     */
    private fun showMakePublicPhoto() {
        CustomAlertDialog(
            context = context,
            content = string(R.string.Move_photo_to_public_album),
            leftText = string(CommonR.string.label_continue),
            rightText = string(CommonR.string.label_cancel),
            leftBtnColor = LibsR.color.color_999999,
            rightBtnColor = CommonR.color.text_theme,
            leftAction = {
                changePhotoType(1)
            }).show()
    }

    /**
     * Both the left YES button and leftAction lead to changePhotoType(2).
     */
    private fun showMakePrivatePhoto() {
        CustomAlertDialog(
            context = context,
            content = string(R.string.Move_photo_to_private_album),
            leftText = string(CommonR.string.label_YES),
            rightText = string(CommonR.string.label_cancel),
            rightBtnColor = CommonR.color.color_999999,
            leftBtnColor = LibsR.color.text_theme,
            leftAction = {
                changePhotoType(2)
            }).show()
    }

    /**
     * Moves photo to the front of photos and sets avatar to true only at index 0. With needRemove,
     * the current pager index is first removed from photos, so the index is assumed to be the
     * photo's position there. Example: [A, B, C] with page 2 gives [C, A, B], and only C has
     * avatar set.
     */
    internal fun avatarChange(
        needRemove: Boolean,
        photo: PhotoEntity,
        photos: MutableList<PhotoEntity>
    ) {
        if (needRemove) {
            photos.removeAt(photoViewpager.currentItem)
        }
        photos.add(0, photo)
        photos.forEachIndexed { index, photoEntity ->
            photoEntity.avatar = index == 0
        }
    }

    /**
     * isDefault true moves an existing photo; false adds a newly uploaded one. On success the
     * user's photos and avatar URL are updated and saved, UpdateMainPhotoEvent carries photoList
     * and the current page, and then the pager is redrawn.
     */
    private fun setIsAvatar(isDefault: Boolean, photoEntity: PhotoEntity) {
        showLoading()
        ApiService.api.setAvatar(photoEntity.attachId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(null, {
                    avatarChange(
                        isDefault,
                        photoEntity,
                        UserManager.instance.user!!.photos
                    )
                    UserManager.instance.user!!.apply {
                            // This takes the URL of the photo just set as the new avatar URL.
                            avatar = photoEntity.url
                        }
                    UserManager.instance.saveUser()
                    EventBusHelper.post(
                        UpdateMainPhotoEvent(
                            allPhoto = photoList,
                            isNeedDeleAvatar = isDefault,
                            defaultPosition = photoViewpager.currentItem
                        )
                    )
                    mAdapter.notifyDataSetChanged()
                    photoComment(photoViewpager.currentItem)
                    setCurrentPosition(photoViewpager.currentItem)
                    setIndicator(photoViewpager.currentItem + 1)
                    //Skip camera dialog
                    PermissionHelper.exemptionPermission = true
                }, { it.printStackTrace() }, { dismissLoading() })
            )
    }

    /**
     * Only the right YES button deletes, and it passes the menu type on to the delete event.
     */
    private fun showDeleteDialog(type: Int) {
        CustomAlertDialog(
            context = context,
            content = string(R.string.Delete_photo_tip),
            leftText = string(CommonR.string.label_cancel),
            rightText = string(CommonR.string.label_YES),
            rightAction = {
                deletePhoto(type)
            }).show()
    }

    /**
     * Registering on show and unregistering on dismiss means a hidden dialog gets no events.
     * Calling dismiss without show reaches unregister with no registration.
     */
    override fun show() {
        super.show()
        EventBusHelper.register(this)
    }

    override fun dismiss() {
        EventBusHelper.unregister(this)
        super.dismiss()
    }

    /**
     * Jumps without animation. photoComment is called directly so the counts refresh even if the
     * page does not change.
     */
    private fun setCurrentPosition(position: Int) {
        photoViewpager.setCurrentItem(position, false)
        photoComment(position)
    }

    /**
     * With no argument it shows the current page plus one. Example: page 2 of 5 photos gives "3 /
     * 5".
     */
    internal fun setIndicator(index: Int? = null) {
        tvIndicator.text = "${index ?: photoViewpager.currentItem + 1} / ${photoList.size}"
    }

    /**
     * An avatar re-upload started from page 0 drops the last entry of user.photos and sets the new
     * photo as avatar. Otherwise the photo is inserted at the end of the public block in the
     * combined gallery, or at the end, and shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        var currentItem: Int
        if (cartoonAvatar && photoViewpager.currentItem == 0) {
            UserManager.instance.user?.photos?.removeLast()
            setIsAvatar(isDefault = false, photoEntity = event.photo)
            cartoonAvatar = false
        } else {
            if (photoAlbumType == NOT_TYPE) {
                photoList.add(publicPhotoSize, event.photo)
                currentItem = publicPhotoSize
            } else {
                photoList.add(event.photo)
                currentItem = photoList.size - 1
            }
            mAdapter.notifyDataSetChanged()
            setCurrentPosition(currentItem)
            initTypeIcon(currentItem)
        }
    }

    /**
     * After a crop the current photo is refreshed. Type 1002 photos drop the cache; every other
     * photo gets a URL suffix. The crop info is cleared and the URL's host prefix is swapped
     * before the page is redrawn and EditPhotoEvent is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ClipPhotoEvent) {
        val currentPosition = photoViewpager.currentItem
        if (photoList[currentPosition].type != 1002) {
            photoList[currentPosition].url = photoList[currentPosition].url.appendUrlSuffix()
        } else {
            photoList[currentPosition].useCache = false
        }
        photoList[currentPosition].cropInfo = ""
        photoList[currentPosition].url =
            photoList[currentPosition].url.replace("://pic", "://s3")
        Flog.d("newPath:${photoList[currentPosition].url}---${photoList[currentPosition].useCache}")
        mAdapter.notifyItemChanged(currentPosition)
        EventBusHelper.post(EditPhotoEvent(photoList[currentPosition]))
    }

    /**
     * Ignores events for other users. It writes the new comment count into every photo with the
     * matching attach id, and redraws only when that photo's index is the current page.
     */
    private fun dealCommentPhoto(attachId: String?, userId: String?, photoCnt: Int) {
        UserManager.instance.user?.let { user ->
            if (userId != user.userId) {
                return
            }
            var modifyIndex = 0
            mAdapter.data.forEachIndexed { index, photo ->
                if(photo.attachId == attachId) {
                    modifyIndex = index
                    photo.commentCnt = photoCnt
                }
            }

            if (photoViewpager.currentItem == modifyIndex) {
                photoComment(modifyIndex)
            }
        }
    }

    /**
     * The picked photo must have a path, since it is read with !!. The compressed parts are stored
     * in partLis before uploading, so a retry reuses them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedAvatarPhotoEvent) {
        CompressorPhoto().startByBody(fragment, listOf(event.photo.path!!)) {
            partLis = it.build().parts
            uploadPhoto()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, event.photoCommentCnt)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DeleteProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, event.photoCommentCnt)
    }

    /**
     * On success it marks the popup done and makes the first returned photo the new avatar with
     * isDefault false. On failure it shows the failed state. If partLis is null the subscriber is
     * built but no request is sent.
     */
    internal fun uploadPhoto() {
        uploadPictureSubscriber = HttpResultSubscriber(
            fragment,
            {
                showUploadStatus(true)
                setIsAvatar(
                    isDefault = false,
                    photoEntity = it[0]
                )
            },
            {
                showUploadStatus(isFailed = true)
            }
        )
        partLis?.let { partList ->
            showUploadStatus()
            ApiService.api.uploadPicture(partList)
                .compose(RxUtil.ioMain())
                .subscribe(uploadPictureSubscriber!!)
        }
    }

    /**
     * The popup is built once; its retry calls uploadPhoto again and its cancel disposes the
     * current upload. It is passed 1 on success and 0 otherwise, with 1 as the second argument,
     * and is anchored to this dialog's decor view.
     */
    private fun showUploadStatus(
        isSuccess: Boolean = false,
        isFailed: Boolean = false
    ) {
        if(uploadingPopup == null) {
            uploadingPopup = UploadingPopup(
                fragment.activity as Activity,
                {
                    uploadPhoto()
                },
                {
                    uploadPictureSubscriber?.dispose()
                }
            )
        }
        uploadingPopup?.let {
            it.setFailed(isFailed, true)
            it.show(if (isSuccess) 1 else 0, 1, window?.decorView)
        }
    }

    /**
     * Uses the single shared loading dialog, so nested calls are not counted.
     */
    internal fun showLoading() {
        loadingDialog.show()
    }

    internal fun dismissLoading() {
        loadingDialog.dismiss()
    }
}
