/*
 * Shows the current user's photos, after the first two that are not status 0, in a three-column
 * grid so one can be picked. An optional starting index comes from the intent, and the index of
 * the selected row is kept in isButtonSelected, where -1 means none. Adapter callbacks post events
 * through EventBusHelper. Picking a photo posts a MoreCardPhotoEvent and closes the screen, while
 * unpicking posts a placeholder entity. The activity registers in initView to receive
 * DeletePhotoEvent, rebuilds the list when one arrives, and unregisters in onDestroy, where it
 * also clears the selection flag it set.
 */
package com.ralrofen.common.activity.gallery

import android.view.View
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.R
import com.ralrofen.common.activity.photo.adapter.SmCardMorePhotosAdapter
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.MoreCardPhotoEvent
import com.ralrofen.common.event.SelectMorePhotoAttachIdEvent
import com.ralrofen.common.event.SelectMorePhotoUrlEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/common/gallerySmCard")
class GallerySmCardActivity : BaseActivity() {

    private val mLoadingView by bind<DataLoadingView>(R.id.loadingView)

    private val rvPhotos by bind<RecyclerView>(R.id.rv_more_photos)

    private val btnUploadMorePhotos by bind<TextView>(R.id.tv_upload_photos)

    private val photoList = mutableListOf<PhotoEntity>()

    private lateinit var publicPhotoAdapter: SmCardMorePhotosAdapter

    /**
     * Index into photoList given by the caller as "choice_position"; -1 means nothing is
     * preselected.
     */
    private var choicePosition = -1

    /**
     * Index of the selected item in photoList, or -1 when none is selected.
     */
    private var isButtonSelected = -1

    override fun getLayoutId() = R.layout.activity_gallery_sm_card

    override fun initView() {
        toolbar.left(R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.title_select_your_best_photo))

        val extras = intent.extras
        // Both missing extras and a missing key give -1.
        choicePosition = extras?.getInt("choice_position", -1) ?: -1

        btnUploadMorePhotos.visible()
        btnUploadMorePhotos.click {
            "/user/managePhoto".go()
        }

        initPublicPhotoList()
        // Pairs with the unregister in onDestroy; delete events reach this activity only between
        // the two.
        EventBusHelper.register(this)
    }

    private fun initPublicPhotoList() {
        val all = UserManager.instance.user!!.photos.filter { // 过滤掉状态为 0 的图片
            !(it.status == 0)
        }

        // 前两张之外的图片
        val other = if (all.size > 2) {
            // Example: five photos that pass the filter leave three here, the ones at indices 2 to
            // 4 of the filtered list.
            all.subList(2, all.size)
        } else {
            mutableListOf()
        }

        photoList.addAll(other)
        if (choicePosition != -1) {
            // choicePosition must be a valid index here. filter keeps the same PhotoEntity objects
            // as the user's photo list, so this flag is set on those shared objects.
            photoList[choicePosition].isSelect = true
            isButtonSelected = choicePosition
        }

        publicPhotoAdapter = SmCardMorePhotosAdapter(photoList)
        publicPhotoAdapter.setChoiceClick {
            EventBusHelper.post(SelectMorePhotoAttachIdEvent(it))
        }
        publicPhotoAdapter.setOnItemClick {
            EventBusHelper.post(SelectMorePhotoUrlEvent(it))
        }
        // Trace: with item 1 selected, tapping 1 clears it and leaves -1; tapping 4 instead clears
        // 1, then selects 4.
        publicPhotoAdapter.setOnItemPositionClick { index ->
            // 已有被选中项，取消其选中状态
            if (isButtonSelected != -1) {
                photoList[isButtonSelected].isSelect = false
                publicPhotoAdapter.notifyItemChanged(isButtonSelected)
            }
            // 如果不是取消选中，更新选中状态
            if (isButtonSelected != index) {
                photoList[index].isSelect = true
                isButtonSelected = index
                publicPhotoAdapter.notifyItemChanged(index)
            } else { // 取消选中
                isButtonSelected = -1
            }

            publicPhotoAdapter.notifyDataSetChanged()
            // A selection posts the chosen photo and its index, then finishes. A deselection posts
            // a new entity with url "photo_placeHolder" under the same index and keeps the screen
            // open.
            if (photoList[index].isSelect) {
                val photo = photoList[index]
                EventBusHelper.post(MoreCardPhotoEvent(photo, index))
                finish()
            } else {
                val photo = PhotoEntity(url = "photo_placeHolder")
                EventBusHelper.post(MoreCardPhotoEvent(photo, index))
            }
            publicPhotoAdapter.notifyDataSetChanged()
        }

        // With no photos left to show, the empty view's own upload and back buttons are wired, and
        // the bottom upload button is hidden.
        if (other.isEmpty()) {
            mLoadingView.showEmptyView()

            findViewById<View>(R.id.tv_no_more_photo_btn).click {
                "/user/managePhoto".go()
            }
            findViewById<View>(R.id.ivBestPhotoBack).click {
                finish()
            }
            btnUploadMorePhotos.gone()
        }

        rvPhotos.adapter = publicPhotoAdapter
        rvPhotos.layoutManager = GridLayoutManager(this, 3)
        rvPhotos.addGridItemDecoration(10.dp2Px(), 10.dp2Px())
    }

    /**
     * Runs on the main thread because it updates views and the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        val all = UserManager.instance.user!!.photos.filter { // 过滤掉状态为 0 的图片
            !(it.status == 0)
        }
        val other = if (all.size > 2) {
            all.subList(2, all.size)
        } else {
            mutableListOf()
        }

        if (other.isEmpty()) {
            mLoadingView.showEmptyView()

            findViewById<View>(R.id.tv_no_more_photo_btn).click {
                "/user/managePhoto".go()
            }
            findViewById<View>(R.id.ivBestPhotoBack).click {
                finish()
            }
            btnUploadMorePhotos.gone()
        }

        // The selected entity is captured by reference before the list is replaced, so the
        // identity search below can find its new index.
        val selectedPhoto = photoList.getOrNull(isButtonSelected)
        photoList.clear()
        photoList.addAll(other)
        publicPhotoAdapter.notifyDataSetChanged()

        if (isButtonSelected != -1) {
            // The kept selection follows its photo to its new place; if that photo is gone it
            // becomes -1, meaning none.
            isButtonSelected = photoList.indexOfFirst { it === selectedPhoto }
        }

        // If choicePosition equals the new size, for example three photos shrinking to two with
        // choicePosition 2, the flag on index 1 is cleared. Otherwise the flag at choicePosition
        // is cleared only if that index is still in range.
        if (choicePosition > 0 && choicePosition == other.size) {
            photoList[choicePosition - 1].isSelect = false
        } else if (choicePosition in photoList.indices) {
            photoList[choicePosition].isSelect = false
        }
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)

        // The selected entity is shared with the user's photo list, so its flag would otherwise
        // stay set after this screen closes.
        if (isButtonSelected != -1) {
            photoList[isButtonSelected].isSelect = false
        }

        super.onDestroy()
    }
}
