/*
 * Manages the photos of one custom album, which arrives as a CustomAlbumEntity in the fragment
 * arguments. initView reads that entity and then installs an empty view whose upload button starts
 * adding photos. The photo list comes from the signed-in user's cached customAlbum list, matched
 * by id. A finished upload for this album is first linked on the server, then appended to that
 * cache, and then the screen is refreshed. The CustomAlbumInterface getters fall back to 0, an
 * empty name or a new entity when no album is set.
 */
package com.ralrofen.user.fragment.album

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.dialog.CustomAlbumPhotoDialog
import com.ralrofen.user.fragment.BaseManagePhotoFragment

class CustomPhotoFragment : BaseManagePhotoFragment(), CustomAlbumInterface {
    companion object {
        private const val KEY_CUSTOM_ALBUM_ENTITY = "keyCustomAlbumEntity"

        /**
         * Create instances through this factory, so the album always arrives through arguments and survives
         * fragment recreation.
         */
        fun newInstance(entity: CustomAlbumEntity): CustomPhotoFragment {
            return CustomPhotoFragment().apply {
                arguments = bundleOf(
                    KEY_CUSTOM_ALBUM_ENTITY to entity
                )
            }
        }
    }

    private var customAlbumEntity: CustomAlbumEntity? = null

    private val tvTip by bind<TextView>(R.id.tv_tip)
    private val dragTip by bind<TextView>(R.id.tv_bottom)

    override fun getLayoutResId(): Int {
        return R.layout.fragment_custom_photo
    }

    override fun initView(root: View) {
        // The entity is read before super.initView, so any override called during the base setup,
        // such as setOriginalList, already sees the album.
        customAlbumEntity = arguments?.getSerializable(KEY_CUSTOM_ALBUM_ENTITY) as CustomAlbumEntity?
        super.initView(root)
        val emptyView = UIHelper.inflate(requireContext(), R.layout.layout_private_empty_view)
        emptyView.findViewById<TextView>(R.id.tv_empty_content).text = string(
            R.string.label_custom_album_empty_tip,
            customAlbumEntity?.name ?: "Custom Album"
        )
        val btUpload = emptyView.findViewById<TextView>(R.id.bt_upload)
        btUpload.click { jumpAddPhoto() }
        manageAdapter.setEmptyView(emptyView)
    }

    override fun setOriginalList(): List<PhotoEntity> {
        val customAlbum = UserManager.instance.user!!.customAlbum
        // If the entity is null or no cached album has its id, this returns a new empty list.
        return customAlbum.find { it.id == customAlbumEntity?.id }?.photos ?: arrayListOf()
    }

    override fun viewPhoto(position: Int) {
        // Needs an album to be set; otherwise the !! throws.
        CustomAlbumPhotoDialog(this, customAlbumEntity!!.id, position).show()
    }

    override fun customAlbum(): CustomAlbumEntity? {
        return customAlbumEntity
    }

    override fun showTipCall() {
        // The two tips use different counts: the adapter's item count and photoList's size. Each
        // tip shows only when its count is above one, so with a single photo both stay hidden.
        tvTip.isVisible = manageAdapter.itemCount > 1
        dragTip.isVisible = photoList.size > 1
    }

    override val albumId: Int
        get() = customAlbumEntity?.id ?: 0

    override val albumName: String
        get() = customAlbumEntity?.name ?: ""

    override val album: CustomAlbumEntity
        get() = customAlbumEntity ?: CustomAlbumEntity()

    override fun updateAlbum(entity: CustomAlbumEntity) {
        customAlbumEntity = entity
    }

    override fun needCartoon(): Boolean {
        return false
    }

    override fun photoPageType(): Int {
        return 15
    }

    override fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        val albumId = event.albumId
        // Uploads meant for other albums are ignored. The !! throws if no album is set.
        if (albumId == customAlbumEntity!!.id) {
            // On success, running on the main thread after the IO call, the photo is appended to
            // the cached album. The list and tips are then redrawn, and waitingUploadCount drops
            // by one for each upload the server confirms.
            ApiService.getApi()
                .addToCustomAlbum(customAlbumEntity!!.id, event.photo.attachId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(success = {
                    val customAlbum = UserManager.instance.user!!.customAlbum
                    customAlbum.find { it.id == customAlbumEntity!!.id }?.photos?.add(event.photo)
                    refreshPhoto()
                    showTipCall()
                    waitingUploadCount--
                    manageAdapter.notifyDataSetChanged()
                }))
        }
    }

    override fun onChangePhotoOrder(fromPosition: Int, toPosition: Int) {

    }
}
