/*
 * Shows the gallery pictures as a vertical list that the base list fragment fills from
 * createRequest, with pull-to-refresh on and load-more always off. Each row shows the image, a
 * like button and a like count. Tapping the button or the count flips the item's voted flag and
 * count in place, redraws the row, then sends a like or unlike request. A tip header sits above
 * the rows. Tapping download saves the image file through Glide and a FileTarget. Tapping the
 * image opens a dialog over the whole list at that position.
 */
package com.ralrofen.module_center.datinggallery

import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.PictureEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R
import io.reactivex.Flowable

class DatingGalleryFragment : BaseListFragment<PictureEntity>() {

    /**
     * The values sent as isLike to likePictureForCubs. They match the voted values 0 and 1 that
     * convert reads.
     */
    private var unLike = 0
    private val like = 1

    override fun initListView() {
        // Blocks the content from taking taps while a refresh or load runs, so rows can't be
        // clicked while the list is replaced.
        srlContent.setDisableContentWhenRefresh(true)
        srlContent.setDisableContentWhenLoading(true)
        srlContent.setOnRefreshListener {
            // Every pull re-runs the base request with 0.
            httpRequest(0)
        }
        rvList.layoutManager = LinearLayoutManager(requireContext()).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
    }

    override fun setCanRefreshOrLoadMore(canDo: Boolean) {
        srlContent.setEnableRefresh(canDo)
        // Load-more stays off whatever canDo is, because createRequest takes no paging argument
        // and returns the whole list at once.
        srlContent.setEnableLoadMore(false)
    }

    override fun createAdapter(): BaseQuickAdapter<PictureEntity, BaseViewHolder> = object :
        BaseQuickAdapter<PictureEntity, BaseViewHolder>(R.layout.item_dating_gallery) {
        override fun convert(holder: BaseViewHolder, item: PictureEntity) {
            holder.getView<ImageView>(R.id.ivHead)
                .load(item.src)

            val tvLikeCount = holder.getView<TextView>(R.id.tv_like_count)
            val ibLikePicture = holder.getView<ImageButton>(R.id.ib_like_picture)
            holder.getView<TextView>(R.id.tv_download)
                .keepOriginTextSize(14f)
            tvLikeCount.text = item.likeCnt.toString()
            // The count is shown only when above zero, so a picture with likeCnt 0 shows an empty
            // slot next to the button.
            if (item.likeCnt > 0) {
                tvLikeCount.visible()
            } else {
                tvLikeCount.invisible()
            }
            // Any voted value other than 1 is drawn as not liked.
            ibLikePicture.isSelected = item.voted == 1
            // The click changes the PictureEntity itself, so a row rebound after scrolling shows
            // the new state without a reload. The subscriber in addLike has empty callbacks, so
            // the local change is not rolled back by the response.
            listOf(ibLikePicture, tvLikeCount).clicks {
                //如果已经点赞，
                if (item.voted == 1) {
                    item.voted = 0
                    // Example: likeCnt 1 drops to 0, so the count is hidden below.
                    item.likeCnt--
                    tvLikeCount.text = item.likeCnt.toString()
                    ibLikePicture.isSelected = false
                    if (item.likeCnt > 0) {
                        tvLikeCount.visible()
                    } else {
                        tvLikeCount.invisible()
                    }
                    addLike(item.photoId, unLike)
                } else {
                    //如果没有点赞，
                    item.voted = 1
                    // Example: likeCnt 0 rises to 1, so the count becomes visible.
                    item.likeCnt++
                    tvLikeCount.text = item.likeCnt.toString()
                    if (item.likeCnt > 0) {
                        tvLikeCount.visible()
                    } else {
                        tvLikeCount.invisible()
                    }
                    ibLikePicture.isSelected = true
                    addLike(item.photoId, like)
                }
            }
        }
    }.apply {
        // The header is a plain TextView built in code with 16/12/16/16 dp margins. It scrolls
        // with the list.
        setHeaderView(TextView(requireContext()).apply {
            val layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(16.dp2Px(), 12.dp2Px(), 16.dp2Px(), 16.dp2Px())
            this.layoutParams = layoutParams
            text = string(R.string.str_dating_gallery_tip)
            setTextColor(Color.BLACK)
            textSize = 14f
            typeface = ResourcesCompat.getFont(requireContext(), com.ralrofen.libs.R.font.mm_hind_medium)
        })
        // Only child views registered here send clicks to the item child click listener below.
        addChildClickViewIds(R.id.tv_download, R.id.ivHead)
        setOnItemChildClickListener { _, view, position ->
            val item = getItem(position)
            when (view.id) {
                R.id.tv_download -> {
                    //通过FileTarget 回调方式实现保存
                    Glide.with(this@DatingGalleryFragment)
                        .asFile()
                        .load(item.src)
                        .into(FileTarget(
                            this@DatingGalleryFragment
                        ))
                }

                R.id.ivHead -> {
                    // The dialog gets the full dataList and the tapped position rather than a
                    // single item.
                    DatingGalleryDialog(this@DatingGalleryFragment, position, dataList).show()
                }
            }
        }
    }

    private fun addLike(itemPhoto: String, isLike: Int) {
        ApiService.api
            .likePictureForCubs(itemPhoto, isLike)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {}, {}))
    }

    /**
     * Jumps straight to the first adapter position without animating.
     */
    fun goToTop() {
        rvList.scrollToPosition(0)
    }

    /**
     * The base class subscribes to this Flowable and feeds the result into the adapter.
     */
    override fun createRequest(): Flowable<HttpResult<List<PictureEntity>>> =
        ApiService.api.datingGalleryList
}
