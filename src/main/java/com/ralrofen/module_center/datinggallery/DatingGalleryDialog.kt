/*
 * Shows a list of pictures full screen in a dialog, one ViewPager2 page per picture, with a
 * "current / total" counter, a close button and a download button. The dialog opens at the given
 * currentPosition. Each page selection updates the counter and rebinds the download button to that
 * page's picture. Downloading fetches the image file through Glide tied to the fragment, copies it
 * into the album and shows a success toast. The adapter loads each picture into a PhotoView, and
 * tapping the photo closes the dialog.
 */
package com.ralrofen.module_center.datinggallery

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.PictureEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.copyToAlbum
import com.ralrofen.module_center.R
import android.graphics.drawable.Drawable
import java.io.File

@SuppressLint("SetTextI18n")
class DatingGalleryDialog(
    private val fragment: BaseListFragment<*>, private val currentPosition: Int,
    private val listPictureEntity: List<PictureEntity>
) : Dialog(fragment.requireContext(), com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg) {
    private val ivClose: ImageView by bind(R.id.ib_close)
    private val ivDownload: ImageView by bind(R.id.iv_download)
    private val tvIndicator: TextView by bind(R.id.tv_count)
    private val photoViewpager: ViewPager2 by bind(R.id.photo_viewpager)

    /**
     * Built from a mutable copy of listPictureEntity, so the adapter holds the same items in the
     * same order as the list used for the counter and downloads.
     */
    private var mAdapter: DatingGalleryAdapter = DatingGalleryAdapter(listPictureEntity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view: View = UIHelper.inflate(context, R.layout.dialog_dating_gallery)
        setContentView(view)
        initViewPager()
        // 设置中现在位置
        setIndicator(currentPosition + 1)
        setCurrentPosition(currentPosition)
        ivClose.click { dismiss() }
    }

    private fun initViewPager() {
        photoViewpager.adapter = mAdapter
        photoViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // With no pictures there is nothing to count or download, so the counter and
                // download button are left as they were.
                if (listPictureEntity.isEmpty()) {
                    return
                }
                setIndicator(position + 1)
                // The listener is replaced on every page change, so it always uses the position of
                // the latest selected page; this is the only place the download button gets an
                // action.
                ivDownload.click {
                    // Glide bound to the fragment delivers the picture's src as a file;
                    // onLoadCleared is empty because the file is copied once in onResourceReady
                    // and not kept.
                    Glide.with(fragment)
                        .asFile()
                        .load(listPictureEntity[position].src)
                        .into(object : CustomTarget<File>() {
                            override fun onResourceReady(
                                resource: File,
                                transition: Transition<in File>?
                            ) {
                                val context = fragment.requireContext()
                                // The saved name is the fetched file's name with ".jpg" appended,
                                // and the app name string is passed along with it.
                                copyToAlbum(
                                    resource, context, "${resource.name}.jpg",
                                    string(com.ralrofen.common.R.string.app_name)
                                )
                                ToastUtils.textToast(
                                    string(com.ralrofen.common.R.string.str_download_successfully),
                                    level = ToastUtils.TOAST_LEVEL_SUCCESS
                                )
                            }

                            override fun onLoadCleared(placeholder: Drawable?) {}
                        })
                }
            }
        })
    }


    /**
     * 下标加载个数显示
     */
    private fun setIndicator(index: Int? = null) {
        // With no argument the counter falls back to the pager's zero-based currentItem plus one.
        val i = index ?: photoViewpager.currentItem + 1
        // For the 4th of 10 pictures the text reads "4 / 10 ", with a trailing space.
        tvIndicator.text = "$i / ${listPictureEntity.size} "
    }

    /**
     * 设置现在位置
     */
    private fun setCurrentPosition(position: Int) {
        // Passing false jumps straight to the page without a smooth-scroll animation.
        photoViewpager.setCurrentItem(position, false)
    }

    inner class DatingGalleryAdapter(data: List<PictureEntity>) :
        BaseQuickAdapter<PictureEntity, BaseViewHolder>(R.layout.item_browse_gallery_photo, data.toMutableList()) {
        override fun convert(holder: BaseViewHolder, item: PictureEntity) {
            val view = holder.getView<PhotoView>(R.id.pv)
            val src = item.src
            view.load(src)
            // The listener is set on the PhotoView's attacher, so a tap on the zoomable photo
            // closes the whole dialog.
            view.attacher.setOnClickListener {
                dismiss()
            }
        }
    }
}
