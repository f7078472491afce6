package com.ralrofen.user.fragment

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.int__2
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.ManagePhotoAdapter
import com.ralrofen.user.dialog.GalleryPhotoDialog
import com.ralrofen.user.service.UploadPhotoService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One album page of the manage-photos screen: a grid of the album's photos (from the cached user,
 * [setOriginalList]) with an add cell, drag to reorder, a tap to view a photo; photos picked for
 * this page ([photoPageType]) are uploaded by [UploadPhotoService].
 */
abstract class BaseManagePhotoFragment : BaseFragment() {

    val photoList: MutableList<PhotoEntity> = mutableListOf()
    lateinit var manageAdapter: ManagePhotoAdapter

    /** Photos picked for this page whose upload has not finished yet. */
    var waitingUploadCount = 0

    abstract fun setOriginalList(): List<PhotoEntity>?

    abstract fun photoPageType(): Int

    abstract fun showTipCall()

    abstract fun onChangePhotoOrder(fromPosition: Int, toPosition: Int)

    open fun needCartoon(): Boolean = true

    open fun isShowTips(): Boolean = true

    open fun customAlbum(): CustomAlbumEntity? = null

    open fun viewPhoto(position: Int) {
        GalleryPhotoDialog(this, photoPageType(), position).show()
    }

    override fun initView(root: View) {
        super.initView(root)
        refreshPhoto()
        manageAdapter = ManagePhotoAdapter(photoList, { position ->
            if (position == photoList.size) jumpAddPhoto() else if (position in photoList.indices) viewPhoto(position)
        }) { from, to -> movePhoto(from, to) }
        root.findViewById<RecyclerView>(R.id.rv_manage_photo).apply {
            layoutManager = GridLayoutManager(requireContext(), 3)
            adapter = manageAdapter
            ItemTouchHelper(ManagePhotoItemTouchHelperCallback(manageAdapter)).attachToRecyclerView(this)
        }
        showTipCall()
        EventBusHelper.register(this)
    }

    override fun onDestroyView() {
        EventBusHelper.unregister(this)
        super.onDestroyView()
    }

    /** Reloads [photoList] from the cached user's album. */
    fun refreshPhoto() {
        val list = setOriginalList().orEmpty().toList()
        photoList.clear()
        photoList.addAll(list)
    }

    fun jumpAddPhoto() {
        val room = int__2(com.ralrofen.common.R.integer.private_album_num) - photoList.size - waitingUploadCount
        if (room <= 0) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.image_selector_many))
            return
        }
        PermissionHelper.requestByPhoto(requireContext()) {
            go("/common/addPhoto") {
                withInt("photo_type", photoPageType())
                withInt("max_selected_photo", room.coerceAtMost(4))
                withBoolean("support_mutable", true)
                if (needCartoon()) withBoolean("needCartoon", true)
            }
        }
    }

    /** The drag ended: the album takes the new order, on the server too. */
    private fun movePhoto(from: Int, to: Int) {
        if (from !in photoList.indices || to !in photoList.indices) return
        photoList.add(to, photoList.removeAt(from))
        (setOriginalList() as? MutableList<PhotoEntity>)?.let { it.clear(); it.addAll(photoList) }
        onChangePhotoOrder(from, to)
        if (customAlbum() == null) {
            ApiService.api.changePhotoOrder(photoPageType(), photoList.map { it.attachId })
                .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber())
        }
        manageAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedMutablePhotoEvent(event: SelectedMutablePhotoEvent) {
        if (event.photoType != photoPageType() || event.photos.isEmpty()) return
        waitingUploadCount += event.photos.size
        requireContext().startService(Intent(requireContext(), UploadPhotoService::class.java).apply {
            putExtra("photoList", Gson().toJson(event.photos))
            putExtra("type", photoPageType())
            putExtra("albumId", customAlbum()?.id ?: -1)
            putExtra("open_from", "MANAGE_PHOTO")
            event.about?.takeIf { it.isNotEmpty() }?.let { putExtra("PHOTO_CAPTION", it) }
        })
    }

    /** A failed upload ends its batch, so the photos not yet stored are no longer pending. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        if (event.isFailed && event.openFrom == "MANAGE_PHOTO") {
            waitingUploadCount = (waitingUploadCount - (event.totalNum - event.currentIndex)).coerceAtLeast(0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoEvent(event: DeletePhotoEvent) {
        refreshPhoto()
        manageAdapter.notifyDataSetChanged()
        showTipCall()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        if (event.type != photoPageType()) return
        refreshPhoto()
        waitingUploadCount--
        manageAdapter.notifyDataSetChanged()
        showTipCall()
    }
}
