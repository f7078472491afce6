/*
 * A full-screen viewer for a list of photos: a ViewPager2 shows one zoomable photo per page, and a
 * text indicator shows the position as "n / total". Tapping a photo or the close button dismisses
 * the dialog. onCreate sets the content view first, then attaches the adapter, writes the starting
 * indicator and jumps to the requested page.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R

/**
 * 查看图片
 */
class ProfileAddPhotoDialog(
    private val context: Context,
    private val currentPosition: Int,
    private val listPictureEntity: MutableList<PhotoEntity>
) : Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg) {

    private val ivClose by bind<ImageView>(R.id.ib_close)
    private val tvIndicator by bind<TextView>(R.id.tv_count)
    private val photoViewpager by bind<ViewPager2>(R.id.photo_viewpager)
    private var mAdapter: DatingGalleryAdapter = DatingGalleryAdapter(listPictureEntity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rootView: View = UIHelper.inflate(context, R.layout.dialog_profile_add_photo)
        setContentView(rootView)
        initViewPager()
        setIndicator(currentPosition + 1)
        setCurrentPosition(currentPosition)
        ivClose.click { dismiss() }
    }

    /**
     * 初始化viewPager
     */
    private fun initViewPager() {
        photoViewpager.adapter = mAdapter
        photoViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // When the list is empty the indicator is left unchanged, rather than showing a
                // page number against a total of 0.
                if (listPictureEntity.isEmpty()) return
                setIndicator(position + 1)
            }
        })
    }

    /**
     * 设置指示器
     */
    private fun setIndicator(index: Int? = null) {
        // With no argument the index is taken from the pager's current item. For example,
        // currentItem 2 in a list of 4 gives "3 / 4 ", including the trailing space.
        val photoIndex = index ?: (photoViewpager.currentItem + 1)
        val photoCount = "$photoIndex / ${listPictureEntity.size} "
        tvIndicator.text = photoCount
    }

    /**
     * Set current pager item
     */
    private fun setCurrentPosition(position: Int) {
        // With smoothScroll set to false, the pager jumps straight to the page instead of
        // animating through the pages before it.
        photoViewpager.setCurrentItem(position, false)
    }

    inner class DatingGalleryAdapter(data: MutableList<PhotoEntity>) :
        BaseQuickAdapter<PhotoEntity, BaseViewHolder>(R.layout.item_browse_gallery_photo, data) {
        override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
            val pv = holder.getView<PhotoView>(R.id.pv)
            val url = item.url
            pv.load(
                imageUrl = url,
                centerCrop = false,
                cornerR = 0,
                requestCropR = false,
                isCircle = false
            )
            // The listener is set on the PhotoView's attacher, so a single tap on the zoomable
            // image closes the dialog.
            pv.attacher.setOnClickListener {
                dismiss()
            }
        }
    }
}
